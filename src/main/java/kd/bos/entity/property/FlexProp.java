package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;

/**
 * A flex field: its value is a record of its flex type's data entity, holding "id" and "value", the JSON map from
 * flex field to value (see FlexEntireData). Which flex properties apply depends on the basedata in the field
 * named by the base property key.
 */
public class FlexProp extends BasedataProp {
	private int flexTypeId;
	private String basePropertyKey;

	public int getFlexTypeId() {
		return flexTypeId;
	}

	/**
	 * The basedata field of the same entity whose record decides the flex properties.
	 */
	public String getBasePropertyKey() {
		return basePropertyKey;
	}

	/**
	 * The data entity of the records the field refers to: the one given, else the flex type's.
	 */
	@Override
	public String getBaseEntityId() {
		String entityId = super.getBaseEntityId();
		return StringUtils.isBlank(entityId) ? FlexEntityMetaUtils.getFlexType(flexTypeId).getDataEntityNumber()
				: entityId;
	}

	@Override
	public DynamicObjectType getComplexType() {
		// No null check on the id as in BasedataProp, since getBaseEntityId always derives one.
		if (super.getComplexType() == null) {
			setComplexType(EntityMetadataCache.getRefEntityType(getBaseEntityId()));
		}
		return super.getComplexType();
	}

	/**
	 * The type of the flex value records.
	 */
	public DynamicObjectType getFlexDataType() {
		return getComplexType();
	}

	@Override
	public String getFilterControlType() {
		return "flexfield";
	}

	/**
	 * What the field shows for the data entity, given the flex entity type of its basedata: for each flex
	 * property of the type, by property name, the text of a text property or the binding of a basedata or
	 * assistant record ([number, name, display text, long number, full name]). The loader gives the record of a
	 * type for a stored value; the binding of each record found goes to the listener, which may change it. Null
	 * when the field is empty or the type is MainEntityType.Empty.
	 */
	public Object getValue(MainEntityType flexEntityType, DynamicObject dataEntity,
			BiFunction<DynamicObjectType, Object, DynamicObject> loader, BiConsumer<Object, Object[]> listener) {
		Object flexData = getValue(dataEntity);
		// Null when there is no flex record or when the type is not a flex type, which includes
		// MainEntityType.Empty.
		if (!(flexData instanceof DynamicObject) || !(flexEntityType instanceof FlexEntityType)) {
			return null;
		}
		Object json = ((DynamicObject) flexData).get("value");
		if (StringUtils.isBlank(json)) {
			return null;
		}
		Map<?, ?> stored = SerializationUtils.fromJsonString(json.toString(), Map.class);
		// A linked map keeps the flex type's property order for display.
		Map<String, Object> shown = new LinkedHashMap<>();
		for (IDataEntityProperty prop : ((FlexEntityType) flexEntityType).getOrderProperties()) {
			String name = prop.getName();
			// Values are stored under the part of the name after "__": "f__color" is read as
			// "color".
			Object value = stored.get(name.substring(name.indexOf("__") + 2));
			if (value == null) {
				// Every flex property gets an entry; one with no stored value shows "".
				shown.put(name, "");
			} else if (prop instanceof BasedataProp) {
				BasedataProp itemProp = (BasedataProp) prop;
				DynamicObjectType type = itemProp.getComplexType();
				// The stored value is turned into the key type of the record's type before
				// loading.
				DynamicObject record = loader.apply(type, FlexEntityMetaUtils.toPkValue(type, value));
				Object[] binding = (Object[]) itemProp.getBindingBasedataValue(record, itemProp.getDisplayProp());
				// A record the loader cannot find still shows as five nulls, but the listener does
				// not see it.
				if (record != null) {
					listener.accept(record, binding);
				}
				shown.put(name, binding);
			} else {
				shown.put(name, value);
			}
		}
		return shown;
	}
}
