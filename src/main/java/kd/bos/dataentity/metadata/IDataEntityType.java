package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data entity: its name, properties, and the type it is nested in (an entry's
 * main type), if any.
 */
public interface IDataEntityType {
	String getName();

	DataEntityPropertyCollection getProperties();

	/**
	 * Null for a top-level type; an entry's item type points to its owner.
	 */
	IDataEntityType getParent();
}
