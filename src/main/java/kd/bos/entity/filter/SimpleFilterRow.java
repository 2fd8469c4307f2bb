package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a filter condition: field, compare type id (see CompareType), the values given, and how the row
 * joins the rows before it ("and" or "or").
 */
public class SimpleFilterRow {
	private String fieldName;
	private String compareType;
	private List<Object> value = new ArrayList<>();
	private String logic = "and";

	public String getFieldName() {
		return fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public List<Object> getValue() {
		return value;
	}

	public String getLogic() {
		return logic;
	}
}
