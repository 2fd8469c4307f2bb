package kd.bos.entity.operate.result;

/**
 * One message an operation reports about its data.
 */
public interface IOperateInfo {

	/**
	 * OperationResult lists operation and validation errors through this interface.
	 */
	String getMessage();
}
