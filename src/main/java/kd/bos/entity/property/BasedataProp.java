package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.TypeChange;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * A field that refers to a base data record. Its value is the record, a data entity of its complex
 * type (the referenced entity's RefEntityType); the record's primary key is also kept in the ref id
 * property ("&lt;name&gt;_id" unless named otherwise), which the owning type gets when it takes
 * this field in.
 */
public class BasedataProp extends DynamicComplexProperty implements IBasedataField {
	private String baseEntityId;
	private String displayProp = "name";
	private String editSearchProp = "number";
	private String layoutId;
	private boolean mustInput;
	private String orgProp;
	private String refIdPropName;

	@Override
	public String getBaseEntityId() {
		return baseEntityId;
	}

	/**
	 * The record fields shown in the field, comma-separated ("number", "name", "number,name", ...).
	 */
	public String getDisplayProp() {
		return displayProp;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	/**
	 * The record field typed text is searched in: "number" or "name".
	 */
	public String getEditSearchProp() {
		return editSearchProp;
	}

	public void setEditSearchProp(String editSearchProp) {
		this.editSearchProp = editSearchProp;
	}

	/**
	 * The layout of the form the records are picked in, or null.
	 */
	public String getLayoutId() {
		return layoutId;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	@Override
	public String getOrgProp() {
		return orgProp;
	}

	/**
	 * A field named "material" keeps its key in "material_id" unless the ref id name is set.
	 */
	public String getRefIdPropName() {
		return StringUtils.isBlank(refIdPropName) ? getName() + "_id" : refIdPropName;
	}

	/**
	 * The type of the referenced records, read from the referenced entity's metadata on first use.
	 */
	@Override
	public DynamicObjectType getComplexType() {
		// The type is looked up only once: later calls reuse it. With no base entity id it stays
		// null, and the callers that cast it fail.
		if (super.getComplexType() == null && baseEntityId != null) {
			setComplexType(EntityMetadataCache.getRefEntityType(baseEntityId));
		}
		return super.getComplexType();
	}

	/**
	 * The field holding the flex properties of the referenced records: the referenced entity's, or
	 * its master's when the entity takes them from its master (master id type 2). Throws a
	 * KDException (findPropertyFailed) when there is none.
	 */
	public String getFlexPropertyKey() {
		BasedataEntityType type = (BasedataEntityType) getComplexType();
		String key = type.getFlexProperty();
		// Only master id type 2 falls back to the master's flex property; any other type must name
		// its own.
		if (StringUtils.isBlank(key) && type.getMasteridType() == 2) {
			DynamicProperty master = type.getProperty(type.getMasteridPropName());
			// The master field must itself be a basedata field for its flex property to be read.
			if (master instanceof BasedataProp) {
				key = ((BasedataEntityType) ((BasedataProp) master).getComplexType()).getFlexProperty();
			}
		}
		if (StringUtils.isBlank(key)) {
			throw new KDException(BosErrorCode.findPropertyFailed, String.format(
					ResManager.loadKDString("基础资料%s没有弹性域属性。", "BasedataProp_0", "bos-entity-core"), baseEntityId));
		}
		return key;
	}

	/**
	 * What the field shows for a record: [number, name, the display fields' values joined with
	 * ",", long number, full name]; an entry is null when the record is null or its type lacks the
	 * field.
	 */
	public Object getBindingBasedataValue(Object value, String displayProp) {
		// Five entries always, so callers can index it. A value that is not a record gives five
		// nulls.
		Object[] shown = new Object[5];
		if (!(value instanceof DynamicObject)) {
			return shown;
		}
		DynamicObject record = (DynamicObject) value;
		BasedataEntityType type = (BasedataEntityType) getComplexType();
		shown[0] = read(record, type.getNumberProperty());
		shown[1] = read(record, type.getNameProperty());
		// A blank display list leaves entry 2 null rather than "".
		if (StringUtils.isNotBlank(displayProp)) {
			shown[2] = joinDisplayFields(record, displayProp);
		}
		shown[3] = read(record, "longnumber");
		shown[4] = read(record, "fullname");
		return shown;
	}

	/**
	 * The values of the record's display fields (names comma-separated) that it has and that are not null,
	 * joined with ","; "" when none is named.
	 */
	static String joinDisplayFields(DynamicObject record, String displayProp) {
		StringBuilder text = new StringBuilder();
		// Blank text splits into no names, so the result is "".
		for (String field : StringUtils.isBlank(displayProp) ? new String[0] : displayProp.split(",")) {
			Object part = read(record, field.trim());
			if (part != null) {
				text.append(text.length() > 0 ? "," : "").append(part);
			}
		}
		return text.toString();
	}

	private static Object read(DynamicObject record, String field) {
		// Reading a field the record lacks would fail, so that case gives null.
		return field != null && record.containsProperty(field) ? record.get(field) : null;
	}

	/**
	 * Keeps a record and its primary key. A value that is not a record is taken as a primary key:
	 * only the ref id is kept and the record is left for the caller to load.
	 */
	@Override
	public void setValue(Object dataEntity, Object value) {
		DynamicObject entity = (DynamicObject) dataEntity;
		boolean isRecord = value instanceof DynamicObject;
		// A primary key clears the stored record, so a record from an earlier value is not kept
		// beside the new key.
		super.setValue(entity, isRecord ? value : null);
		IDataEntityProperty refId = entity.getDataEntityType().getProperty(getRefIdPropName());
		// The owning type may not have the ref id property, and then only the record is kept.
		if (refId != null) {
			refId.setValue(entity, isRecord ? ((DynamicObject) value).getPkValue() : value);
		}
	}

	/**
	 * The primary key as the type of the basedata's primary key (see TypeChange.getRealPk).
	 */
	public Object convertPKValueType(DynamicObjectType refBDType, Object pk) {
		return TypeChange.getRealPk(refBDType, pk);
	}

	/**
	 * Also gives the owning type the ref id property, when it has none.
	 */
	@Override
	protected void addedTo(DynamicObjectType type, int ordinal) {
		// The field is registered first. The ref id is added only when missing, so a property of
		// that name that is already declared is kept.
		super.addedTo(type, ordinal);
		if (type.getProperty(getRefIdPropName()) == null) {
			type.registerProperty(new DynamicSimpleProperty(getRefIdPropName(), false));
		}
	}

	@Override
	public String getDefaultCompareTypeId() {
		return COMPARE_EQUAL;
	}

	@Override
	public String getFilterControlType() {
		return "basedata";
	}
}
