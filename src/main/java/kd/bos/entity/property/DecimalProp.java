package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.entity.SummaryToField;

/**
 * A decimal number field with its scale (digits after the point); it starts at 0. Its entry total
 * may be written to a header field.
 */
public class DecimalProp extends FieldProp {
	/**
	 * Two digits after the point when the field sets no scale.
	 */
	private int scale = 2;
	private SummaryToField summaryToField;

	public int getScale() {
		return scale;
	}

	/**
	 * Where the entry total of this field goes, or null.
	 */
	public SummaryToField getSummaryToField() {
		return summaryToField;
	}

	@Override
	public Class<?> getPropertyType() {
		return BigDecimal.class;
	}

	/**
	 * A new field starts at 0, not null, so sums over rows need no null check.
	 */
	@Override
	public Object getDefaultValue() {
		return BigDecimal.ZERO;
	}

	@Override
	public String getFilterControlType() {
		return "number";
	}
}
