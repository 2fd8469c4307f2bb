package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;

/**
 * Converts primary keys that come as text (from the client or a cache) to the type of an entity's primary key.
 */
public class TypeChange {

	/**
	 * The keys as the entity's primary key type (Long, Integer or String); null keys are left out.
	 */
	public static List<Object> getRealPkList(BasedataEntityType entityType, List<Object> pkIds) {
		// The result is shorter than the input by the number of nulls.
		List<Object> result = new ArrayList<>(pkIds.size());
		for (Object id : pkIds) {
			if (id != null) {
				result.add(getRealPk(entityType, id));
			}
		}
		return result;
	}

	/**
	 * The key as the type's primary key type (Long, Integer or String; others as given); null stays null.
	 */
	public static Object getRealPk(DynamicObjectType entityType, Object pk) {
		IDataEntityProperty pkProp = entityType.getPrimaryKey();
		Class<?> type = pkProp == null ? null : pkProp.getPropertyType();
		// A key already of the type, or any key when the type is unknown, is returned unchanged.
		if (pk == null || type == null || type.isInstance(pk)) {
			return pk;
		}
		// Example: " 12 " becomes 12L for a Long key. Text that is not a number throws
		// NumberFormatException.
		String text = pk.toString().trim();
		if (type == Long.class) {
			return Long.valueOf(text);
		} else if (type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == String.class) {
			return text;
		}
		return pk;
	}
}
