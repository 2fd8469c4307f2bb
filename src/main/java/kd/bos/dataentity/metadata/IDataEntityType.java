package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data entity: its name and properties.
 */
public interface IDataEntityType {
	String getName();

	DataEntityPropertyCollection getProperties();
}
