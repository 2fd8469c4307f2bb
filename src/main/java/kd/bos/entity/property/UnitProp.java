package kd.bos.entity.property;

/**
 * A field that refers to a measuring unit, whose precision may be set by a material field.
 */
public class UnitProp extends BasedataProp {
	/**
	 * Kept as the field's name, not as a reference to the field itself.
	 */
	private String materielField;

	/**
	 * The name of the material field that sets this unit's precision, or null.
	 */
	public String getMaterielField() {
		return materielField;
	}
}
