package kd.bos.dataentity.metadata;

/**
 * A property that holds a collection of data entities of its item type.
 */
public interface ICollectionProperty extends IDataEntityProperty {
	/**
	 * The type of each row. For DynamicCollectionProperty this is the type its collections are
	 * made with.
	 */
	IDataEntityType getItemType();
}
