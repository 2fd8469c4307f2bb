package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Helpers over entity types and their properties.
 */
public class EntityTypeUtil {

	/**
	 * The record fields a base data field shows, in order (its display prop split at ","); null
	 * for a field that is not a base data field.
	 */
	public static String[] getBasedataDisplayProps(IDataEntityProperty property) {
		if (!(property instanceof BasedataProp) || StringUtils.isBlank(((BasedataProp) property).getDisplayProp())) {
			return null;
		}
		String[] props = ((BasedataProp) property).getDisplayProp().split(",");
		for (int i = 0; i < props.length; i++) {
			props[i] = props[i].trim();
		}
		return props;
	}

	/**
	 * The property of the entity type at the path (its entries searched too): a name, or names joined with "." through reference fields
	 * ("masterid.number"). When there is none: null, or with throwOnMissing a KDException (findPropertyFailed).
	 */
	public static IDataEntityProperty getDataEntityProperty(String path, EntityType entityType, boolean throwOnMissing) {
		IDataEntityProperty prop = null;
		DynamicObjectType type = entityType;
		for (String name : path.split("\\.")) {
			prop = type instanceof EntityType ? ((EntityType) type).findProperty(name)
					: type == null ? null : type.getProperty(name);
			type = prop instanceof DynamicComplexProperty ? ((DynamicComplexProperty) prop).getComplexType() : null;
		}
		if (prop == null && throwOnMissing) {
			throw new KDException(BosErrorCode.findPropertyFailed, path);
		}
		return prop;
	}
}
