package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

/**
 * A flex value of a Web-API import as FlexValueReader resolves it: the flex field, the basedata (field and primary
 * key) that decides its flex properties, its flex entity type and the filled dimensions in the type's order, each
 * by property name ("$$flexKey__f0001") with its value: the text of a text property, or "searchKey:=value" for
 * basedata and assistant data. Keys are equal when the fields, the basedata key and the dimensions are.
 */
public class FlexValueCacheKey {
	private final String basedataPropName;
	private final String flexPropName;
	private final FlexEntityType flexType;
	private final Object basePk;
	/**
	 * These two lists run in parallel: the value at index i belongs to the property name at index
	 * i.
	 */
	private final List<String> flexItems = new ArrayList<>();
	private final List<String> flexItemValues = new ArrayList<>();

	private FlexValueCacheKey(String basedataPropName, String flexPropName, FlexEntityType flexType, Object basePk) {
		this.basedataPropName = basedataPropName;
		this.flexPropName = flexPropName;
		this.flexType = flexType;
		this.basePk = basePk;
	}

	/**
	 * The key of a flex value given by flex field ("f0001"): a text, or for basedata and assistant data a map of
	 * one search field to its value ({"number": "RED"}, {"name": "Red"}, {"id": 2001}); blank values are left out.
	 */
	public static FlexValueCacheKey create(BasedataProp basedataProp, FlexProp flexProp, FlexEntityType flexType,
			Map<String, Object> flexValue, Object basePk) {
		// A null flexValue gives a key with no dimensions, equal to any other such key of the same
		// fields and basedata key.
		FlexValueCacheKey key = new FlexValueCacheKey(basedataProp.getName(), flexProp.getName(), flexType, basePk);
		if (flexValue == null) {
			return key;
		}
		for (IDataEntityProperty prop : flexType.getOrderProperties()) {
			String name = prop.getName();
			// "$$flexKey__f0001" is looked up as "f0001", the part after the first "__".
			Object value = flexValue.get(name.substring(name.indexOf("__") + 2));
			if (value instanceof Map) {
				// Only the first entry of a map counts, so {"number": "RED"} becomes
				// "number:=RED"; an empty map becomes null.
				value = ((Map<?, ?>) value).entrySet().stream().findFirst()
						.map(entry -> entry.getKey() + ":=" + entry.getValue()).orElse(null);
			}
			// Null and blank values are skipped, so the lists keep only the filled dimensions.
			if (StringUtils.isNotBlank(value)) {
				key.flexItems.add(name);
				key.flexItemValues.add(value.toString());
			}
		}
		return key;
	}

	public FlexEntityType getflexType() {
		return flexType;
	}

	/**
	 * The live lists are returned; changing them after the key is in a map changes its hash and
	 * breaks lookups.
	 */
	public List<String> getFlexItems() {
		return flexItems;
	}

	public List<String> getFlexItemValues() {
		return flexItemValues;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FlexValueCacheKey)) {
			return false;
		}
		FlexValueCacheKey other = (FlexValueCacheKey) obj;
		// basePk compares as text, so 1001L and "1001" match; flexType takes no part in equality.
		return Objects.equals(basedataPropName, other.basedataPropName) && Objects.equals(flexPropName, other.flexPropName)
				&& Objects.equals(String.valueOf(basePk), String.valueOf(other.basePk)) && flexItems.equals(other.flexItems)
				&& flexItemValues.equals(other.flexItemValues);
	}

	@Override
	public int hashCode() {
		return Objects.hash(basedataPropName, flexPropName, String.valueOf(basePk), flexItems, flexItemValues);
	}
}
