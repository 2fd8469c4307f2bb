package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.KDFormPlugin;
import kd.bos.form.plugin.KingScriptStore;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.ScriptEngine;
import kd.bos.service.ServiceFactory;

/**
 * The runtime configuration of a form, read from its metadata: its entity and model type, how it
 * is shown, its plugins and, for a list config, the list forms and options.
 */
public class FormConfig {
	private static final Log log = LogFactory.getLog(FormConfig.class);

	private String appId;
	private String entityTypeId;
	private String version;
	private String modelType;
	private LocaleString caption;
	private String width;
	private String height;
	/**
	 * Titles are shown unless the metadata turns them off.
	 */
	private boolean showTitle = true;
	private String kdEncoding;
	/**
	 * Forms open, and records open for viewing, in a new main tab unless the metadata says
	 * otherwise.
	 */
	private ShowType showType = ShowType.MainNewTabPage;
	private ShowType viewShowType = ShowType.MainNewTabPage;
	private boolean hasBinderMap;
	/**
	 * Never null; it starts empty, and getPlugins hands out this list itself.
	 */
	private List<Plugin> plugins = new ArrayList<>();
	private String listFormId;
	private String f7ListFormId;
	/**
	 * null when the list config sets no options.
	 */
	private Map<String, Object> listUserOption;
	private boolean qingView;
	private boolean allowDoubleClick;

	public String getAppId() {
		return appId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * The model type ("form", "bill", "base", "mobilebill", ...), which names the show parameter
	 * class the form opens with; null for a dynamic form.
	 */
	public String getModelType() {
		return modelType;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	/** The form's width as a CSS length, or null for the client's default. */
	public String getWidth() {
		return width;
	}

	/** The form's height as a CSS length, or null for the client's default. */
	public String getHeight() {
		return height;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	/** The encoding the client applies to the values it posts back, or null for none. */
	public String getKdEncoding() {
		return kdEncoding;
	}

	/** Where the form is shown when opened. */
	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	/** Where the form is shown when a record of it is opened for viewing (e.g. from a field). */
	public ShowType getViewShowType() {
		return viewShowType;
	}

	/** Whether the form's metadata holds the control bindings ("_bindermap_"). */
	public boolean isHasBinderMap() {
		return hasBinderMap;
	}

	/**
	 * The plugins (kd.bos.entity.plugin.Plugin), in the order they run; a list callers add to. Given
	 * as a plain list, as callers also read it as such.
	 */
	@SuppressWarnings("rawtypes")
	public List getPlugins() {
		return plugins;
	}

	/**
	 * Creates the form's plugins, in order, each named by its class name. Java plugins are loaded
	 * with the class loader of scriptPluginClass. A script (dynamic) plugin is made by the script
	 * engine from its script in the script store and wrapped in a KDFormPlugin; one whose script is
	 * not stored is skipped with a warning.
	 * @throws IllegalArgumentException when a plugin class is missing or is no IFormPlugin
	 */
	public List<IFormPlugin> createPlugin(Class<?> scriptPluginClass, String formId) {
		// Sized for every plugin, but the result is shorter when script plugins are skipped.
		List<IFormPlugin> result = new ArrayList<>(plugins.size());
		for (Plugin plugin : plugins) {
			String className = plugin.getClassName();
			if (plugin.isDynamicPlugin()) {
				// A new script store is made, and the script engine looked up, for each script
				// plugin.
				IFormPlugin script = ServiceFactory.getService(ScriptEngine.class).createFormPlugin(new KingScriptStore(),
						className);
				// A missing script only skips this plugin and logs a warning, while a missing Java
				// class fails the whole call.
				if (script == null) {
					log.warn("form {}: script plugin {} skipped, its script is not in the script store", formId, className);
					continue;
				}
				// The name is set on the wrapper, which is what callers see as the plugin.
				IFormPlugin formPlugin = new KDFormPlugin<>(script);
				formPlugin.setPluginName(className);
				result.add(formPlugin);
				continue;
			}
			Object instance;
			try {
				// The class is loaded and initialized through the loader of scriptPluginClass,
				// which must see it. The class needs a no-argument constructor.
				instance = Class.forName(className, true, scriptPluginClass.getClassLoader()).getDeclaredConstructor()
						.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("form " + formId + ": cannot create plugin " + className, e);
			}
			// The instance is checked only after it is created, so the constructor of a class that
			// is not a plugin has already run.
			if (!(instance instanceof IFormPlugin)) {
				throw new IllegalArgumentException("form " + formId + ": " + className + " is no form plugin");
			}
			IFormPlugin formPlugin = (IFormPlugin) instance;
			// The plugin name is its class name, which ClientCallbackListener and
			// ConfirmCallBackListener store to find the plugin again.
			formPlugin.setPluginName(className);
			result.add(formPlugin);
		}
		return result;
	}

	/** The list form a list of this bill opens with. */
	public String getListFormId() {
		return listFormId;
	}

	public void setListFormId(String listFormId) {
		this.listFormId = listFormId;
	}

	/** The list form a lookup (F7) list of this bill opens with, or null for the default. */
	public String getF7ListFormId() {
		return f7ListFormId;
	}

	public void setF7ListFormId(String f7ListFormId) {
		this.f7ListFormId = f7ListFormId;
	}

	/** The list options of the bill's list config, which the user's own options override. */
	public Map<String, Object> getListUserOption() {
		return listUserOption;
	}

	public void setListUserOption(Map<String, Object> listUserOption) {
		this.listUserOption = listUserOption;
	}

	/** Whether the list offers the analysis (Qing) view. */
	public boolean isQingView() {
		return qingView;
	}

	public void setQingView(boolean qingView) {
		this.qingView = qingView;
	}

	/** Whether a double click on a list row opens the record. */
	public boolean isAllowDoubleClick() {
		return allowDoubleClick;
	}

	public void setAllowDoubleClick(boolean allowDoubleClick) {
		this.allowDoubleClick = allowDoubleClick;
	}
}
