package kd.bos.entity.filter;

/**
 * One value of a filter row, as the client gave it.
 */
public class FilterValue {
	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
