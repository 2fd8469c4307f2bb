package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;

/**
 * A field that refers to a record of the base data chosen, row by row, by its type field (an
 * ItemClassTypeProp holding the entity id).
 */
public class ItemClassProp extends BasedataProp {
	private String typePropName;

	public String getTypePropName() {
		return typePropName;
	}

	/**
	 * The type of the records of the entity named by the row's type field; the field's own complex
	 * type when the row names none.
	 */
	@Override
	public DynamicObjectType getComplexType(Object dataEntity) {
		// Each row is resolved on its own, since rows may name different entities.
		if (dataEntity instanceof DynamicObject && typePropName != null
				&& ((DynamicObject) dataEntity).containsProperty(typePropName)) {
			String entityId = ((DynamicObject) dataEntity).getString(typePropName);
			// A row with no entity named uses the field's own complex type.
			if (StringUtils.isNotBlank(entityId)) {
				return EntityMetadataCache.getRefEntityType(entityId);
			}
		}
		return getComplexType();
	}
}
