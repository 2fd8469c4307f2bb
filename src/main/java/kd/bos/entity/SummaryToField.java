package kd.bos.entity;

/**
 * Where the total of an entry's number field goes: a header field, and the kind of total (a
 * SummaryType value).
 */
public class SummaryToField {
	/**
	 * No setters here; unset, fieldKey is null and sumType is 0.
	 */
	private String fieldKey;
	private int sumType;

	public String getFieldKey() {
		return fieldKey;
	}

	public int getSumType() {
		return sumType;
	}
}
