package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A plain-valued field of an entity, which may have to be filled in.
 */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
	/**
	 * Not required unless set.
	 */
	private boolean mustInput;

	public boolean isMustInput() {
		return mustInput;
	}

	@Override
	public String getDefaultCompareTypeId() {
		return COMPARE_EQUAL;
	}

	@Override
	public String getFilterControlType() {
		return "text";
	}
}
