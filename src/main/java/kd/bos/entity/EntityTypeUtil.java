package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;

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
}
