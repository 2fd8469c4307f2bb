package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

/**
 * Entity metadata, read through the metadata service and kept once parsed. An entity's type is
 * its "Entity" runtime metadata: the JSON of the type object, whose "_Type" names its class.
 */
public class EntityMetadataCache {
	/**
	 * Parsed types live for the life of the process; nothing here removes or refreshes an entry.
	 */
	private static final Map<String, MainEntityType> types = new ConcurrentHashMap<>();
	private static final Map<String, RefEntityType> refTypes = new ConcurrentHashMap<>();
	private static final Map<String, DynamicObjectType> subTypes = new ConcurrentHashMap<>();

	/**
	 * The permission control type of an entity, or null when it has none.
	 */
	public static PermissionControlType getPermissionControlType(String entityNumber) {
		// Not cached: every call asks the metadata service. Blank metadata means the entity has no
		// permission control.
		String str = load(entityNumber, RuntimeMetaType.PermissionControl);
		return StringUtils.isBlank(str) ? null : SerializationUtils.fromJsonString(str, PermissionControlType.class);
	}

	/**
	 * The type of the entity; throws a KDException (metaNotFound) for an unknown entity.
	 */
	public static MainEntityType getDataEntityType(String entityNumber) {
		MainEntityType type = types.get(entityNumber);
		if (type == null) {
			// The type is initialized before it is put in the map, so other threads never get a
			// half-built type.
			type = SerializationUtils.getMapper().convertValue(readEntity(entityNumber), MainEntityType.class);
			type.initialize();
			// Two threads may both parse. putIfAbsent keeps the first stored type, and every
			// caller gets that one.
			MainEntityType known = types.putIfAbsent(entityNumber, type);
			type = known != null ? known : type;
		}
		return type;
	}

	/**
	 * The type of the records a reference to the entity holds: the entity's type read as a
	 * RefEntityType.
	 */
	public static RefEntityType getRefEntityType(String entityNumber) {
		RefEntityType type = refTypes.get(entityNumber);
		if (type == null) {
			ObjectNode node = readEntity(entityNumber);
			// Overwrites the class named in the metadata, so the same JSON is read as a
			// RefEntityType.
			node.put(SerializationUtils.TYPE_FIELD, RefEntityType.class.getName());
			type = SerializationUtils.getMapper().convertValue(node, RefEntityType.class);
			type.initialize();
			RefEntityType known = refTypes.putIfAbsent(entityNumber, type);
			type = known != null ? known : type;
		}
		return type;
	}

	/**
	 * A type of the entity with only the given header properties (and the primary key).
	 */
	public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
		// Sorted and case-insensitive, so listing order does not change the key: ["number",
		// "name"] on "e" gives "e|[name, number]".
		Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		names.addAll(properties);
		String key = entityNumber + "|" + names;
		DynamicObjectType type = subTypes.get(key);
		if (type == null) {
			ObjectNode node = readEntity(entityNumber);
			// putArray replaces "properties" on this node, so the original list is read from a
			// second, separate parse below.
			ArrayNode kept = node.putArray("properties");
			for (JsonNode prop : (ArrayNode) readEntity(entityNumber).path("properties")) {
				// The primary key is kept even when not asked for; with no names given, only it
				// remains.
				if (names.contains(prop.path("name").asText()) || prop.path("primaryKey").asBoolean()) {
					kept.add(prop);
				}
			}
			type = SerializationUtils.getMapper().convertValue(node, DynamicObjectType.class);
			type.initialize();
			DynamicObjectType known = subTypes.putIfAbsent(key, type);
			type = known != null ? known : type;
		}
		return type;
	}

	/**
	 * The app with the id, or null when there is none.
	 */
	public static AppInfo getAppInfo(String appId) {
		String str = load(appId, RuntimeMetaType.App);
		return StringUtils.isBlank(str) ? null : SerializationUtils.fromJsonString(str, AppInfo.class);
	}

	/**
	 * The cloud with the id, or null when there is none.
	 */
	public static CloudInfo getCloudInfo(String cloudId) {
		// A null id returns null without calling the service.
		String str = cloudId == null ? null : load(cloudId, RuntimeMetaType.Cloud);
		return StringUtils.isBlank(str) ? null : SerializationUtils.fromJsonString(str, CloudInfo.class);
	}

	private static ObjectNode readEntity(String entityNumber) {
		String str = load(entityNumber, RuntimeMetaType.Entity);
		// Blank metadata means an unknown entity (metaNotFound); unparsable text becomes
		// jSONParsing.
		if (StringUtils.isBlank(str)) {
			throw new KDException(BosErrorCode.metaNotFound, String.format(
					ResManager.loadKDString("实体%s的元数据不存在。", "EntityMetadataCache_0", "bos-entity-core"), entityNumber));
		}
		try {
			// JSON that is not an object fails this cast with a ClassCastException.
			return (ObjectNode) SerializationUtils.getMapper().readTree(str);
		} catch (java.io.IOException e) {
			throw new KDException(e, BosErrorCode.jSONParsing, e.getMessage());
		}
	}

	private static String load(String number, RuntimeMetaType kind) {
		return ServiceFactory.getService(MetadataService.class).loadFormRuntimeMeta(number, kind.getValue(), number);
	}
}
