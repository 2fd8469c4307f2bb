package kd.bos.flex;

/**
 * The flex server: the flex types with their properties (metadata), and the stored flex values, one record
 * per distinct value of a flex type's data entity, each with a reference count.
 */
public interface IFlexDataService {

	/**
	 * JSON array of every flex type, each with its flex properties.
	 */
	String loadFlexTypes();

	/**
	 * The id of the record of the data entity whose value (JSON of flex field to value) equals the given one;
	 * the record is created when there is none.
	 */
	long saveFlexValue(String dataEntityNumber, String value);

	/**
	 * Adds one reference to each record of the data entity whose id is given.
	 */
	void addReferenceCount(String dataEntityNumber, Object[] ids);
}
