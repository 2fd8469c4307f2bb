package kd.bos.entity.list.column;

import kd.bos.entity.property.FlexProp;

/**
 * A list column showing a flex field; its values are formatted with the basedata field that decides the flex
 * properties.
 */
public class FlexColumnDesc extends AbstractColumnDesc {

	protected FlexColumnDesc() {
	}

	public FlexColumnDesc(String key, FlexProp fieldProp) {
		super(key, fieldProp);
	}

	/**
	 * The key of the basedata field the flex field depends on.
	 */
	public String getBasePropKey() {
		// The public constructor only takes a FlexProp, so the cast holds. Made with the protected
		// constructor, the property is null and this throws a NullPointerException.
		return ((FlexProp) getFieldProp()).getBasePropertyKey();
	}
}
