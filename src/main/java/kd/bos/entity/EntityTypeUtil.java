package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.ListColumnCompareHelper;

/**
 * Helpers over entity types and their properties.
 */
public class EntityTypeUtil {
	/**
	 * One shared instance; the class holds no state.
	 */
	private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

	public static EntityTypeUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The columns a filter grid offers for the entity: one per header field (the primary key left
	 * out), a basedata field by its display property ("customer.name"), a referenced-bill field by
	 * its bill's number ("refbill.billno"). Each holds "fieldName",
	 * "caption", "type" (the input the client shows), "entityId" for a basedata field, and the
	 * compare types (see ListColumnCompareHelper).
	 */
	public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
		List<Map<String, Object>> columns = new ArrayList<>();
		for (IDataEntityProperty prop : entityType.getProperties()) {
			// Non-field properties and the primary key get no column.
			if (!(prop instanceof IFieldHandle) || prop == entityType.getPrimaryKey()) {
				continue;
			}
			String fieldName = prop.getName();
			Map<String, Object> column = new HashMap<>();
			if (prop instanceof BasedataProp) {
				// Only the first display property is used: display prop "name,number" on
				// "customer" gives "customer.name".
				fieldName += "." + getBasedataDisplayProps(prop)[0];
				// Set before FilterField is checked, and dropped with the column when the field is
				// skipped.
				column.put("entityId", ((BasedataProp) prop).getBaseEntityId());
			} else if (prop instanceof RefBillProp) {
				fieldName += "." + ((BillEntityType) ((RefBillProp) prop).getComplexType()).getBillNo();
			}
			FilterField field = FilterField.create(entityType, fieldName);
			if (field == null) {
				continue; // a field whose display property the filter can't reach, such as a flex field
			}
			column.put("fieldName", fieldName);
			column.put("caption", field.getCaption().toString());
			column.put("type", field.getFilterControlType());
			// Only the field's default compare type id is passed; the other options are left null.
			ListColumnCompareHelper.setColumnCompareOperators(field, column, null,
					((IFieldHandle) prop).getDefaultCompareTypeId(), null, null, null, null, false);
			columns.add(column);
		}
		return columns;
	}

	/**
	 * Whether the property is the main organization field of the entity that holds it.
	 */
	public static boolean isMainOrgProp(IDataEntityProperty prop) {
		IDataEntityType parent = prop.getParent();
		// Only a property whose parent is a MainEntityType can match; a field on an EntryType
		// gives false.
		return parent instanceof MainEntityType && prop.getName().equals(((MainEntityType) parent).getMainOrg());
	}

	/**
	 * The compare types given, with those comparing the field with another field added when asked.
	 */
	public static List<CompareType> setCompareTypes(List<CompareType> compareTypes, boolean addFieldCompareTypes) {
		// Copied first, so the caller's list is never changed. Every CompareTypeEnum value is
		// appended after it, with no check for duplicates.
		List<CompareType> result = new ArrayList<>(compareTypes);
		if (addFieldCompareTypes) {
			for (CompareTypeEnum fieldCompare : CompareTypeEnum.values()) {
				result.add(CompareType.create(fieldCompare.getId(), fieldCompare.getOperator()));
			}
		}
		return result;
	}

	/**
	 * The record fields a base data field shows, in order (its display prop split at ","); null
	 * for a field that is not a base data field.
	 */
	public static String[] getBasedataDisplayProps(IDataEntityProperty property) {
		if (!(property instanceof BasedataProp) || StringUtils.isBlank(((BasedataProp) property).getDisplayProp())) {
			return null;
		}
		// String.split drops trailing empty parts but keeps inner ones: "name, number," gives
		// ["name", "number"], while "name,,number" keeps an empty middle entry.
		String[] props = ((BasedataProp) property).getDisplayProp().split(",");
		for (int i = 0; i < props.length; i++) {
			props[i] = props[i].trim();
		}
		return props;
	}

	/**
	 * The property of the entity type at the path (its entries searched too): a name, or names joined with "." through reference fields
	 * ("masterid.number"). When there is none: null, or with throwOnMissing a KDException (findPropertyFailed).
	 */
	public static IDataEntityProperty getDataEntityProperty(String path, EntityType entityType, boolean throwOnMissing) {
		IDataEntityProperty prop = null;
		DynamicObjectType type = entityType;
		// Each name after the first is searched in the complex type of the property found before
		// it.
		for (String name : path.split("\\.")) {
			// An EntityType also searches its entries; any other type searches only its own
			// properties.
			prop = type instanceof EntityType ? ((EntityType) type).findProperty(name)
					: type == null ? null : type.getProperty(name);
			// A property that is not complex ends the chain: any further name finds nothing and
			// the result is null.
			type = prop instanceof DynamicComplexProperty ? ((DynamicComplexProperty) prop).getComplexType() : null;
		}
		if (prop == null && throwOnMissing) {
			throw new KDException(BosErrorCode.findPropertyFailed, path);
		}
		return prop;
	}
}
