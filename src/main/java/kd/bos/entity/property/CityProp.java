package kd.bos.entity.property;

/**
 * A field that refers to a city, a record of the administrative divisions.
 */
public class CityProp extends BasedataProp {
	/**
	 * Null when no default city is set.
	 */
	private String defValue;

	/**
	 * Sets the number of the city the field takes by default.
	 */
	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}
}
