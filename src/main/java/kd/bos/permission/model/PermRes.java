package kd.bos.permission.model;

/**
 * The answer of a permission service call, wrapping its data.
 */
public class PermRes<T> {
	/**
	 * May hold null; the wrapper neither checks nor copies it.
	 */
	private final T data;

	public PermRes(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}
}
