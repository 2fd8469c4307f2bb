/*
 * Carries one operation error. OperationResult keeps these in its own error list, and
 * getAllErrorOrValidateInfo puts them before the validators' errors.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * An error of an operation: its code, level and message.
 */
public class OperateErrorInfo implements IOperateInfo {
	private String errorCode;
	private ErrorLevel level;
	private String message;

	public OperateErrorInfo() {
	}

	public OperateErrorInfo(String errorCode, ErrorLevel level, String message) {
		this.errorCode = errorCode;
		this.level = level;
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Only the message can change after construction; code and level stay as given.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
