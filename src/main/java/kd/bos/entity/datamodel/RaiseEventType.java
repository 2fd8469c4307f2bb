package kd.bos.entity.datamodel;

/**
 * What raised the rules of an entity: rows shown for the first time, or a value changed.
 */
public enum RaiseEventType {
	/**
	 * Initialized for rows shown the first time, ValueChanged after a value change.
	 */
	Initialized, ValueChanged
}
