package kd.bos.entity.flex;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * A flex panel's data as it is stored: the flex value, a map from each filled flex field to its value (the
 * primary key of a basedata or assistant record, or the text), in flex field order; and, once saved, the id of
 * the record holding it.
 */
public class FlexEntireData {
	/**
	 * A TreeMap, so fields iterate in key order (e.g. "f0001" before "f0002"). Equal values
	 * therefore always give the same concatFlexData text.
	 */
	private final Map<String, Object> flexValue = new TreeMap<>();
	private Object id;

	/**
	 * Takes the flex value of the data of a flex panel's entity type; empty fields are left out.
	 */
	public void setFlexData(MainEntityType entityType, DynamicObject data) {
		// Cleared first, so a field emptied since the last call drops out instead of keeping its
		// old value.
		flexValue.clear();
		for (IDataEntityProperty prop : entityType.getProperties()) {
			String name = prop.getName();
			// Only flex properties, named "$$k__f", contain "__". The part after the first "__" is
			// the flex field, e.g. "$$fk__f0001" gives "f0001"; others such as "id" are skipped.
			int at = name.indexOf("__");
			if (at < 0) {
				continue;
			}
			Object value = prop.getValue(data);
			// A basedata value is stored by its primary key. An unset basedata value (not a
			// DynamicObject) and blank text are left out.
			if (prop instanceof BasedataProp && value instanceof DynamicObject) {
				flexValue.put(name.substring(at + 2), ((DynamicObject) value).getPkValue());
			} else if (prop instanceof TextProp && StringUtils.isNotBlank(value)) {
				flexValue.put(name.substring(at + 2), value);
			}
		}
	}

	public Map<String, Object> getFlexValue() {
		return flexValue;
	}

	/**
	 * The flex value as "field=value" pairs joined with ",", for error messages.
	 */
	public String concatFlexData() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Object> entry : flexValue.entrySet()) {
			text.append(text.length() > 0 ? "," : "").append(entry.getKey()).append('=').append(entry.getValue());
		}
		return text.toString();
	}

	/**
	 * The id of the record holding the flex value, once saved; null before.
	 */
	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}
}
