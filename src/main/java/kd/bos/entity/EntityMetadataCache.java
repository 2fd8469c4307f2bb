package kd.bos.entity;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

/**
 * Entity metadata, read through the metadata service.
 */
public class EntityMetadataCache {

	/**
	 * The permission control type of an entity, or null when it has none.
	 */
	public static PermissionControlType getPermissionControlType(String entityNumber) {
		String str = ServiceFactory.getService(MetadataService.class).loadFormRuntimeMeta(entityNumber,
				RuntimeMetaType.PermissionControl.getValue(), entityNumber);
		return StringUtils.isBlank(str) ? null : SerializationUtils.fromJsonString(str, PermissionControlType.class);
	}
}
