package kd.bos.form.operate.webapi;

/**
 * An operation called through the Web API, known by its operation number.
 */
public abstract class AbstractOperateWebApi {
	/**
	 * Null until set.
	 */
	private String operationNumber;

	public String getOperationNumber() {
		return operationNumber;
	}

	public void setOperationNumber(String operationNumber) {
		this.operationNumber = operationNumber;
	}
}
