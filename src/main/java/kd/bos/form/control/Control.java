package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/**
 * A control of a form, known by its key. Read from the form's metadata; once the view owns it
 * ({@link #setView}), it reaches the model and the client proxy through the view.
 */
public class Control {
	/**
	 * Lock and visibility masks have one bit per bill status (1 new, 2 edit, 4 view, 16 submit,
	 * 32 audit); a visibility mask also needs bit 8 for a grid column to be listed. 63 sets them all.
	 */
	private static final int ALL_VISIBLE = 63;

	/**
	 * The control's id on the client; calls through the client proxy name the control by it.
	 */
	protected String key;

	/** The lock mask as the metadata holds it (a number); blank locks nothing. */
	private String lock;

	/** The visibility mask as the metadata holds it (a number); blank shows it in every status. */
	private String visible;

	/**
	 * Null until setView runs; both fields are set together from the same view.
	 */
	protected transient IFormView view;
	protected transient IClientViewProxy clientViewProxy;
	/** A model of the control's own (a flex field's members); else the view's model is used. */
	private transient IDataModel model;
	/**
	 * Listeners are called in the order they were added.
	 */
	private transient List<ClickListener> clickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLock() {
		return lock;
	}

	/**
	 * The lock mask as a number; 0 when the metadata sets none.
	 */
	public Integer getLockIntegerVal() {
		// Surrounding spaces are trimmed; a non-numeric mask throws NumberFormatException.
		return StringUtils.isBlank(lock) ? 0 : Integer.valueOf(lock.trim());
	}

	/**
	 * The visibility mask as a number; 63 (every status) when the metadata sets none.
	 */
	public int getVisibleIntegerVal() {
		// Like the lock mask, a non-numeric value throws NumberFormatException.
		return StringUtils.isBlank(visible) ? ALL_VISIBLE : Integer.parseInt(visible.trim());
	}

	/**
	 * Whether the control is hidden in every status (a visibility mask of 0).
	 */
	public boolean isInvisible() {
		// A blank mask counts as 63, so only an explicit 0 hides the control.
		return getVisibleIntegerVal() == 0;
	}

	/**
	 * Hands the control to its view; the client proxy is taken from the view's services.
	 */
	public void setView(IFormView view) {
		this.view = view;
		// Cleared along with the view, so a detached control reaches no client.
		this.clientViewProxy = view == null ? null : (IClientViewProxy) view.getService(IClientViewProxy.class);
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		// The control's own model wins over the view's; null when neither is set.
		if (model != null) {
			return model;
		}
		return view == null ? null : view.getModel();
	}

	public void setModel(IDataModel model) {
		this.model = model;
	}

	/**
	 * Takes the value the client posts for the control. A control that holds no value takes nothing.
	 */
	public void postBack(Object value) {
		// a plain control holds no value; field and grid controls override this
	}

	/**
	 * Sends the control's data to the client. A control that shows no data sends nothing.
	 */
	public void bindData(BindingContext bctx) {
		// a plain control binds no data; field and grid controls override this
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	/**
	 * Registers a listener of the clicks on the control's items. Of the controls here only grids
	 * have items (their bar items), so other controls have no item click to report.
	 */
	public void addItemClickListener(ItemClickListener listener) {
		// Other controls ignore the listener; nothing is registered for them.
		if (this instanceof AbstractGrid) {
			((AbstractGrid) this).barItemClickListeners.add(listener);
		}
	}

	/**
	 * The client clicked the control: the listeners hear beforeClick, and click unless one cancelled.
	 */
	public void click() {
		BeforeClickEvent before = new BeforeClickEvent(this);
		// Every listener hears beforeClick even after one cancels; the flag is read only once all
		// have run.
		fireBeforeClick(before);
		if (!before.isCancel()) {
			fireClick(new ClickEvent(this));
		}
	}

	protected void fireBeforeClick(BeforeClickEvent e) {
		// A listener must not add another while this loop runs, or ArrayList iteration throws
		// ConcurrentModificationException.
		for (ClickListener listener : clickListeners) {
			listener.beforeClick(e);
		}
	}

	protected void fireClick(EventObject e) {
		// There is no cancel check here: once click fires, every listener hears it.
		for (ClickListener listener : clickListeners) {
			listener.click(e);
		}
	}
}
