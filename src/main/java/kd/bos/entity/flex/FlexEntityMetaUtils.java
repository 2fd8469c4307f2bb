package kd.bos.entity.flex;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.flex.IFlexDataService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

/**
 * Flex metadata: the flex types and properties (from the flex server, read once), the entity properties and the
 * flex entity type a flex field's panel is built on, and the flex settings (system properties).
 * <p>
 * The property of flex property f of the flex field k is named "$$k__f"; a flex value stores it under "f".
 */
public class FlexEntityMetaUtils {
	/** The entity that holds assistant data; an assistant flex property names the group as its value source. */
	private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";

	private static final Log log = LogFactory.getLog(FlexEntityMetaUtils.class);
	/**
	 * Loaded once from the flex data service and kept for the life of the process. It is volatile
	 * so other threads see the map only after it is assigned.
	 */
	private static volatile Map<Integer, FlexType> flexTypes;

	/**
	 * The flex type with the id; throws a KDBizException when there is none.
	 */
	public static FlexType getFlexType(int flexTypeId) {
		FlexType type = flexTypes().get(flexTypeId);
		if (type == null) {
			throw new KDBizException(BosErrorCode.metaNotFound, String.format(
					ResManager.loadKDString("弹性域类型%s不存在。", "FlexEntityMetaUtils_0", "bos-entity-core"), flexTypeId));
		}
		return type;
	}

	/**
	 * The flex properties of the flex type, in panel order.
	 */
	public static List<FlexProperty> getFlexProperties(int flexTypeId) {
		return getFlexType(flexTypeId).getProperties();
	}

	/**
	 * The flex property of whatever flex type stored under the flex field; throws a KDBizException when there is
	 * none.
	 */
	public static FlexProperty getFlexProperty(String flexField) {
		// Every type is searched, case ignored. Flex fields are unique over all flex types, so the
		// first match is returned.
		for (FlexType type : flexTypes().values()) {
			for (FlexProperty property : type.getProperties()) {
				if (property.getFlexField().equalsIgnoreCase(flexField)) {
					return property;
				}
			}
		}
		throw new KDBizException(BosErrorCode.metaNotFound, String.format(
				ResManager.loadKDString("弹性域字段%s不存在。", "FlexEntityMetaUtils_1", "bos-entity-core"), flexField));
	}

	/**
	 * The entity property of the flex property in the flex field: a BasedataProp (basedata), an AssistantProp
	 * (assistant data of the value source's group) or a TextProp, named "$$flexKey__flexField".
	 */
	public static DynamicProperty createProperty(String flexKey, FlexProperty flexProperty) {
		return SerializationUtils.getMapper().convertValue(propertyNode(flexKey, flexProperty), DynamicProperty.class);
	}

	/**
	 * The entity type of the flex panel of the flex field, for the given flex properties of the flex type (in the
	 * type's order): the primary key "id" and one property each. A new type on every call, named
	 * "entityNumber.flexKey" ("flexKey" alone when no entity is given), which callers may rename.
	 */
	public static FlexEntityType getBasedataPropFlexEntityType(String entityNumber, String flexKey, int flexTypeId,
			List<Long> flexPropertyIds) {
		FlexType flexType = getFlexType(flexTypeId);
		ObjectMapper mapper = SerializationUtils.getMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put(SerializationUtils.TYPE_FIELD, FlexEntityType.class.getName());
		node.put("name", entityNumber == null || entityNumber.isEmpty() ? flexKey : entityNumber + "." + flexKey);
		node.set("displayName", mapper.valueToTree(flexType.getName()));
		node.put("flexTypeId", flexTypeId);
		ArrayNode properties = node.putArray("properties");
		// The primary key always comes first, a LongProp named "id".
		ObjectNode pk = properties.addObject();
		pk.put(SerializationUtils.TYPE_FIELD, LongProp.class.getName());
		pk.put("name", "id");
		pk.put("primaryKey", true);
		// Walks the type's properties rather than the ids, so panel order is kept and ids not of
		// this type are ignored. An empty id list gives a type holding only "id".
		for (FlexProperty property : flexType.getProperties()) {
			if (flexPropertyIds.contains(property.getId())) {
				properties.add(propertyNode(flexKey, property));
			}
		}
		FlexEntityType type = mapper.convertValue(node, FlexEntityType.class);
		type.initialize();
		return type;
	}

	/**
	 * A stored flex value as the primary key of the type's records: whole numbers become longs when the key is a
	 * long.
	 */
	public static Object toPkValue(DynamicObjectType type, Object value) {
		DynamicSimpleProperty pk = type.getPrimaryKey();
		// Returned unchanged when null or already a Long, or when the type has no key or a key
		// that is not BIGINT.
		if (value == null || pk == null || pk.getDbType() != Types.BIGINT || value instanceof Long) {
			return value;
		}
		// Stored JSON can give an Integer or a String for a long key, e.g. 42 or " 42" both become
		// 42L. A fractional number is truncated (3.9 gives 3), and a non-numeric string throws
		// NumberFormatException.
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
	}

	/**
	 * Whether flex debug logging is on (system property "flex.outlog").
	 */
	public static boolean isOutLog() {
		// Boolean.getBoolean is true only for "true", case ignored; unset or any other value means
		// off. It is read on every call, so it can be switched at run time.
		return Boolean.getBoolean("flex.outlog");
	}

	/**
	 * Writes a flex debug line naming the class and method, when flex debug logging is on.
	 */
	public static void outLog(String className, String method, String message) {
		// Checked before formatting, so no message text is built while logging is off.
		if (isOutLog()) {
			log.info(String.format("%s.%s: %s", className, method, message));
		}
	}

	/**
	 * Whether a flex field releases only the rows whose flex model it initialised, by their cache keys (system
	 * property "flex.cache.release"); otherwise it releases the model of every entry row.
	 */
	public static boolean isFlexCacheRelease() {
		// Same rule as isOutLog: only "true" turns it on.
		return Boolean.getBoolean("flex.cache.release");
	}

	/**
	 * Whether lists load the flex entity types and basedata of a whole page at once (system property
	 * "flex.list.batchload") instead of row by row.
	 */
	public static boolean isFlexListBatchLoad() {
		// Same rule as isOutLog: only "true" turns it on.
		return Boolean.getBoolean("flex.list.batchload");
	}

	private static ObjectNode propertyNode(String flexKey, FlexProperty flexProperty) {
		ObjectMapper mapper = SerializationUtils.getMapper();
		ObjectNode node = mapper.createObjectNode();
		String valueType = flexProperty.getValueType();
		// A null or unknown value type falls back to a text property.
		Class<?> cls = FlexProperty.VALUETYPE_BASEDATA.equals(valueType) ? BasedataProp.class
				: FlexProperty.VALUETYPE_ASSISTANT.equals(valueType) ? AssistantProp.class : TextProp.class;
		node.put(SerializationUtils.TYPE_FIELD, cls.getName());
		// E.g. flex key "fk" and flex field "f0001" give "$$fk__f0001", which setFlexData splits
		// back at the "__".
		node.put("name", String.format("$$%s__%s", flexKey, flexProperty.getFlexField()));
		node.set("displayName", mapper.valueToTree(flexProperty.getName()));
		node.put("mustInput", flexProperty.isMustInput());
		if (cls == BasedataProp.class) {
			// For basedata, the value source names the basedata entity.
			node.put("baseEntityId", flexProperty.getValueSource());
			node.put("displayProp", flexProperty.getDisplayStyle().getDisplayProperty());
		} else if (cls == AssistantProp.class) {
			// For assistant data, the entity is always the assistant entity and the value source
			// is the group id. Text properties get neither.
			node.put("baseEntityId", ASSISTANT_ENTITY);
			node.put("asstTypeId", flexProperty.getValueSource());
			node.put("displayProp", flexProperty.getDisplayStyle().getDisplayProperty());
		}
		return node;
	}

	private static Map<Integer, FlexType> flexTypes() {
		// Not locked: threads that see null at the same time each load and build a map, and the
		// last one assigned is kept.
		if (flexTypes == null) {
			// A LinkedHashMap keeps the service's order, and getFlexProperty searches in that
			// order. A repeated id keeps its last type.
			Map<Integer, FlexType> types = new LinkedHashMap<>();
			// If the call or the parsing throws, the field stays null and the next call tries
			// again.
			String json = ServiceFactory.getService(IFlexDataService.class).loadFlexTypes();
			for (FlexType type : SerializationUtils.fromJsonStringToList(json, FlexType.class)) {
				types.put(type.getId(), type);
			}
			// Assigned only once fully built, so readers never see a half-filled map.
			flexTypes = types;
		}
		return flexTypes;
	}
}
