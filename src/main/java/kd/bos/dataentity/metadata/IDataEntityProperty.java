package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A property of a data entity type: its name, the type it belongs to, and the value it holds in
 * a data entity of that type.
 */
public interface IDataEntityProperty {
	String getName();

	LocaleString getDisplayName();

	/**
	 * The type this property belongs to.
	 */
	IDataEntityType getParent();

	/**
	 * The class of the values this property holds.
	 */
	Class<?> getPropertyType();

	/**
	 * The position of this property in its type, which is also where a data entity keeps its value.
	 */
	int getOrdinal();

	/**
	 * May apply rules on reading; getValueFast skips them.
	 */
	Object getValue(Object dataEntity);

	/**
	 * The value as it is kept in the data entity, without any rule applied.
	 */
	Object getValueFast(Object dataEntity);

	void setValue(Object dataEntity, Object value);
}
