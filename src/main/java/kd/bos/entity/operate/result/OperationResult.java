package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * The outcome of an operation on one or more bills: success, message, the keys and numbers of the bills that
 * passed, and the errors of those that did not.
 */
public class OperationResult {
	private boolean success;
	private String message;
	private int messageType;
	private int billCount;
	/**
	 * Starts empty. Success, messageType and billCount start at false and 0, so a fresh result
	 * reads as failed.
	 */
	private List<Object> successPkIds = new ArrayList<>();
	/**
	 * A HashMap, so bill numbers come back in no set order; a repeated key keeps its last number.
	 */
	private Map<Object, String> billNos = new HashMap<>();
	private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private ValidateResultCollection validateResult = new ValidateResultCollection();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 1 when the message is to be shown with the list of errors; 0 otherwise.
	 */
	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	/**
	 * The number of bills the operation was run on.
	 */
	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	/**
	 * Bill numbers by primary key.
	 */
	public Map<Object, String> getBillNos() {
		return billNos;
	}

	/**
	 * The operation's own errors (validation errors excluded).
	 */
	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		// Appends and keeps duplicates. Validation errors belong in getValidateResult instead.
		allErrorInfo.add(errorInfo);
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	/**
	 * The operation's own errors followed by every validator's errors, in order.
	 */
	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		// A new list on each call, so changing it does not change the stored errors. E.g. 1 own
		// error and two validators with 2 and 3 errors give 6 entries.
		List<IOperateInfo> infos = new ArrayList<IOperateInfo>(allErrorInfo);
		for (ValidateResult result : validateResult.getValidateErrors()) {
			infos.addAll(result.getAllErrorInfo());
		}
		return infos;
	}
}
