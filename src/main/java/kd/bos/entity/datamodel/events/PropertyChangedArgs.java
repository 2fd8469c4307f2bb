/*
 * Carries one property's changes, each a ChangeData for one row; PropChangedContainer merges held
 * events into one per property by concatenating their change sets.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property's value changed on one or more rows.
 */
public class PropertyChangedArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final IDataEntityProperty property;
	private final ChangeData[] changeSet;

	public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
		// The property is also the event source, so getSource and getProperty return the same
		// object.
		super(property);
		this.property = property;
		this.changeSet = changeSet;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public ChangeData[] getChangeSet() {
		return changeSet;
	}
}
