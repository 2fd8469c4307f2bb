package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a filter condition: field, compare type id (see CompareType), the values given, and how the row
 * joins the rows before it ("and" or "or"), within the brackets it opens and closes; for a basedata field also
 * the ids of the records picked.
 */
public class SimpleFilterRow {
	private String leftBracket;
	private String fieldName;
	private String compareType;
	private List<FilterValue> value = new ArrayList<>();
	private String rightBracket;
	/**
	 * A default only: the full constructor stores the logic as given, null included, and readers
	 * take null as "and".
	 */
	private String logic = "and";
	private List<FilterValue> baseDataIds = new ArrayList<>();

	public SimpleFilterRow() {
	}

	public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic,
			List<FilterValue> value) {
		this.leftBracket = leftBracket;
		this.compareType = compareType;
		this.fieldName = fieldName;
		this.rightBracket = rightBracket;
		this.logic = logic;
		// May be null, and FilterCondition.values reads a null list as empty.
		this.value = value;
	}

	public String getLeftBracket() {
		return leftBracket;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public List<FilterValue> getValue() {
		return value;
	}

	public String getRightBracket() {
		return rightBracket;
	}

	public String getLogic() {
		return logic;
	}

	public List<FilterValue> getBaseDataIds() {
		return baseDataIds;
	}

	public void setBaseDataIds(List<FilterValue> baseDataIds) {
		// A null list also reads as empty.
		this.baseDataIds = baseDataIds;
	}
}
