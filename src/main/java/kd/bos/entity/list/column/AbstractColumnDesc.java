package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The description of one list column: its key and the entity property it shows.
 */
public abstract class AbstractColumnDesc {
	private String key;
	/**
	 * Null when made with the no-argument constructor. Subclasses may cast it to their own
	 * property type.
	 */
	private IDataEntityProperty fieldProp;

	protected AbstractColumnDesc() {
	}

	protected AbstractColumnDesc(String key, IDataEntityProperty fieldProp) {
		this.key = key;
		this.fieldProp = fieldProp;
	}

	public String getKey() {
		return key;
	}

	public IDataEntityProperty getFieldProp() {
		return fieldProp;
	}
}
