package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

/**
 * Display text of flex values where the basedata that decides the flex properties is not known: the fields of the
 * stored value itself are shown, in the order of the flex type.
 */
public class FlexValueFormatUtils {

	/**
	 * For reports: "caption:value" for each filled field of the flex value in the data entity, a basedata value
	 * shown by its flex property's display style; "" when the field is empty.
	 */
	public static Object getReportDisplayValue(DynamicObject v, FlexProp flexProp) {
		Object flexData = flexProp.getValue(v);
		// The flex value's fields are stored as JSON text under "value"; anything that is not a
		// DynamicObject counts as empty.
		Object json = flexData instanceof DynamicObject ? ((DynamicObject) flexData).get("value") : null;
		if (StringUtils.isBlank(json)) {
			return "";
		}
		// The JSON maps each flex field to its stored value.
		Map<?, ?> stored = SerializationUtils.fromJsonString(json.toString(), Map.class);
		List<Object> texts = new ArrayList<>();
		// Looping over the type's flex properties, not the map, keeps the type's order and skips
		// stored keys the type does not have.
		for (FlexProperty flexProperty : FlexEntityMetaUtils.getFlexProperties(flexProp.getFlexTypeId())) {
			Object value = stored.get(flexProperty.getFlexField());
			if (StringUtils.isBlank(value)) {
				continue;
			}
			DynamicProperty prop = FlexEntityMetaUtils.createProperty(flexProp.getName(), flexProperty);
			Object shown = value;
			if (prop instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp) prop;
				DynamicObjectType type = basedataProp.getComplexType();
				Object pk = FlexEntityMetaUtils.toPkValue(type, value);
				DynamicObject record = null;
				// Keeps the last record found; with a single key there is at most one.
				for (DynamicObject found : BusinessDataReader.loadFromCache(new Object[] { pk }, type, false).values()) {
					record = found;
				}
				// With no record loaded, the stored value is shown as it is.
				shown = record == null ? value
						: ((Object[]) basedataProp.getBindingBasedataValue(record, basedataProp.getDisplayProp()))[2];
			}
			texts.add(String.format("%s:%s", prop.getDisplayName(), shown));
		}
		// Returns a List of "caption:value" texts, e.g. ["Color:Red", "Size:L"], but "" for an
		// empty value, so callers must handle both types.
		return texts;
	}
}
