package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Raised after a form operation has run: the operation's key and its result.
 */
public class AfterDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String operateKey;
	/**
	 * Null for an operation that gives no result; check it before reading.
	 */
	private final OperationResult operationResult;

	/**
	 * @param source the operation that ran
	 */
	public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
		// The source is the operation, not the view.
		super(source);
		this.operateKey = operateKey;
		this.operationResult = operationResult;
	}

	public String getOperateKey() {
		return operateKey;
	}

	/**
	 * The operation's result, or null when the operation gives none.
	 */
	public OperationResult getOperationResult() {
		return operationResult;
	}
}
