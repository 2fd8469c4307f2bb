package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.MainOrgProp;

/**
 * The type of a main entity (what a form edits): its app, main organization field and the
 * templates it inherits from, with its entries below it.
 */
public class MainEntityType extends EntityType {
	/**
	 * The type of a form with no entity: no properties.
	 */
	public static final MainEntityType Empty = new MainEntityType("empty");

	private String appId;
	private String mainOrg;
	/** The ids of the templates this entity inherits from, comma-separated. */
	private String inheritPath;
	/** The date field whose value picks the version of name-versioned base data, or null. */
	private String versionControl;

	public MainEntityType() {
	}

	public MainEntityType(String name) {
		super(name);
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * The name of the main organization field, or null.
	 */
	public String getMainOrg() {
		return mainOrg;
	}

	/**
	 * The main organization field, or null.
	 */
	public MainOrgProp getMainOrgProperty() {
		// Only header properties are looked up. A name that is missing or not a MainOrgProp gives
		// null.
		IDataEntityProperty prop = mainOrg == null ? null : getProperties().get(mainOrg);
		return prop instanceof MainOrgProp ? (MainOrgProp) prop : null;
	}

	public String getInheritPath() {
		return inheritPath;
	}

	public String getVersionControl() {
		return versionControl;
	}

	/**
	 * How permission on this entity is controlled, or null.
	 */
	public PermissionControlType getPermissionControlType() {
		// Goes to the metadata service on every call; the result is not kept.
		return EntityMetadataCache.getPermissionControlType(getName());
	}

	/**
	 * This type and every entry and sub-entry type below it, by name.
	 */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collect(this, all);
		return all;
	}

	/**
	 * The fields of this type and of its entries and sub-entries (entries themselves left out), by
	 * name; a header field comes before an entry field of the same name.
	 */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (EntityType type : getAllEntities().values()) {
			// putIfAbsent keeps the first. getAllEntities lists this type first, so a header "qty"
			// wins over an entry "qty".
			type.getFields().forEach(fields::putIfAbsent);
		}
		return fields;
	}

	private static void collect(EntityType type, Map<String, EntityType> all) {
		// Pre-order and depth-first. An entity whose name is already present replaces the value
		// but keeps the earlier position.
		all.put(type.getName(), type);
		for (IDataEntityProperty prop : type.getProperties()) {
			// Only collections whose rows are an EntityType are followed.
			if (prop instanceof DynamicCollectionProperty
					&& ((DynamicCollectionProperty) prop).getItemType() instanceof EntityType) {
				collect((EntityType) ((DynamicCollectionProperty) prop).getItemType(), all);
			}
		}
	}
}
