package kd.bos.entity.property;

/**
 * A whole-number field, such as an entry row's sequence number; it starts at 0.
 */
public class IntegerProp extends FieldProp {

	@Override
	public Class<?> getPropertyType() {
		return Integer.class;
	}

	@Override
	public Object getDefaultValue() {
		return 0;
	}

	@Override
	public String getFilterControlType() {
		return "number";
	}
}
