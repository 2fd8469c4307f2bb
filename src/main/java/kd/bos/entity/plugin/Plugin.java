package kd.bos.entity.plugin;

/**
 * A plugin registered on a form: its class name, and whether it is a dynamic (script) plugin.
 */
public class Plugin {
	private String className;
	private boolean dynamicPlugin;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isDynamicPlugin() {
		return dynamicPlugin;
	}

	public void setDynamicPlugin(boolean dynamicPlugin) {
		this.dynamicPlugin = dynamicPlugin;
	}
}
