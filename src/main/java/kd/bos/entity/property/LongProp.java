package kd.bos.entity.property;

/**
 * A whole-number field of long values, such as a primary key; it starts at 0.
 */
public class LongProp extends FieldProp {

	@Override
	public Class<?> getPropertyType() {
		return Long.class;
	}

	@Override
	public Object getDefaultValue() {
		return 0L;
	}

	@Override
	public String getFilterControlType() {
		return "number";
	}
}
