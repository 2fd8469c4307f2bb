package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * The errors one validator found in the data of an operation.
 */
public class ValidateResult {
	/**
	 * Starts empty; errors are kept in the order added, duplicates included.
	 */
	private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}
}
