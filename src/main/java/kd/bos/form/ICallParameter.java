package kd.bos.form;

/**
 * A control method call recorded for the client: the control's key, the method and its arguments.
 */
public interface ICallParameter {
	/**
	 * The filter of removeInvokeControlMethod reads these to pick calls to drop.
	 */
	String getkey();

	String getmethodname();

	Object[] getargs();
}
