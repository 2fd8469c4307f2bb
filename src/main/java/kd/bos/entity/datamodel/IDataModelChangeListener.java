package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Listens to the values of a model changing.
 */
public interface IDataModelChangeListener {
	/**
	 * One call per property; the change set holds every row of it that changed.
	 */
	void propertyChanged(PropertyChangedArgs e);
}
