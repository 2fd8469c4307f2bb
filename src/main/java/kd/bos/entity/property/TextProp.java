/*
 * String-valued field; keeps FieldProp's "text" filter editor and equals compare type.
 */
package kd.bos.entity.property;

/**
 * A text field.
 */
public class TextProp extends FieldProp {

	@Override
	public Class<?> getPropertyType() {
		return String.class;
	}
}
