package kd.bos.dataentity.metadata;

/**
 * A property of a data entity type.
 */
public interface IDataEntityProperty {
	String getName();
}
