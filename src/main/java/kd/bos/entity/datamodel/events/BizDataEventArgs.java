package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * Raised before the model creates its new data: a listener may hand over the data entity to use instead.
 */
public class BizDataEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Typed Object; left null, the model creates the data itself from the entity type.
	 */
	private Object dataEntity;

	public BizDataEventArgs(Object source) {
		super(source);
	}

	/** The data entity a listener supplied, or null to let the model create one. */
	public Object getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
	}
}
