package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IRefBillField;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.service.ServiceFactory;

/**
 * The filters that limit the records a basedata or referenced-bill field may pick. Records carry their
 * organization in their entity's main organization field, their use state in "enable" ("1": in use), their
 * audit state in "status" ("C": approved) and their validity in "effectdate" / "expdate"; a limit applies only
 * where the entity has the field.
 */
public class FilterUtil {
	/**
	 * Compared with the text "1", not with a number or a boolean.
	 */
	private static final String ENABLE = "enable";

	/**
	 * The filters of a basedata field's F7 list: the given filters, the field's organization limit and, with
	 * onlyUsable, the in-use and approved limits. The organization is that of the header or the entry's current
	 * row.
	 *
	 * @param formShowParameterAppId the app of the form the list is shown from
	 */
	public static List<QFilter> buildBaseDataF7QFilters(IBasedataField field, IDataModel model,
			String formShowParameterAppId, String entityNumber, List<QFilter> filters, String appId, boolean onlyUsable) {
		// No row index is passed, so the organization is read with model.getValue(orgProp) alone.
		return buildF7QFilters(field.getOrgProp(), model, null, entityNumber, filters, onlyUsable);
	}

	/**
	 * The filters of a referenced-bill field's F7 list, as for a basedata field.
	 */
	public static List<QFilter> buildRefBillF7QFilters(IRefBillField field, IDataModel model, Integer rowIndex,
			String entityNumber, List<QFilter> filters, String appId, boolean onlyUsable) {
		return buildF7QFilters(field.getOrgProp(), model, rowIndex, entityNumber, filters, onlyUsable);
	}

	private static List<QFilter> buildF7QFilters(String orgProp, IDataModel model, Integer rowIndex,
			String entityNumber, List<QFilter> filters, boolean onlyUsable) {
		// A copy, so the caller's list is untouched. The order is the given filters, then the
		// organization limit, the in-use limit and the approved limit.
		List<QFilter> result = new ArrayList<>(filters);
		result.addAll(buildOrgFilter(orgProp, model, rowIndex, entityNumber));
		if (onlyUsable) {
			result.addAll(buildDataPermissionFilter(entityNumber, true, true));
		}
		return result;
	}

	/**
	 * The in-use limit (with showUsed) and the approved limit (with showApproved) of the entity.
	 */
	public static List<QFilter> buildDataPermissionFilter(String entityId, boolean showUsed, boolean showApproved) {
		// The entity type comes from the metadata cache by id.
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		List<QFilter> result = new ArrayList<>(2);
		if (showUsed && type.getProperties().containsKey(ENABLE)) {
			result.add(new QFilter(ENABLE, "=", "1"));
		}
		// An entity without a status field gets no approved limit.
		QFilter approved = showApproved ? PermissionFilterUtil.getApprovedFilter(type) : null;
		if (approved != null) {
			result.add(approved);
		}
		return result;
	}

	/**
	 * The limits a basedata field sets on the records it picks: the organization of its organization field.
	 */
	public static List<QFilter> buildBaseDataPropertyQFilters(IDataModel model, String baseEntityId,
			IBasedataField field, String appId, String permissionItemId) {
		return buildOrgFilter(field.getOrgProp(), model, null, baseEntityId);
	}

	/**
	 * The limits a referenced-bill field sets on the bills it picks: the organization of its organization field.
	 */
	public static List<QFilter> buildRefBillPropertyQFilters(IDataModel model, String billEntityId,
			IRefBillField field, String appId, String permissionItemId) {
		return buildOrgFilter(field.getOrgProp(), model, null, billEntityId);
	}

	/**
	 * The user's data permission on the entity: its records of the organizations the user may see them in.
	 */
	public static List<QFilter> buildDataPermFilter(long userId, String appId, String entityNumber) {
		List<QFilter> result = new ArrayList<>(1);
		// Passes an empty map. A null answer gives an empty list.
		QFilter filter = ServiceFactory.getService(ICorePermissionService.class).getDataPermWithOrg(userId, appId,
				entityNumber, new HashMap<>());
		if (filter != null) {
			result.add(filter);
		}
		return result;
	}

	/**
	 * The limits every user meets on the entity: records valid at the current system time.
	 */
	public static List<QFilter> buildSpecialDataPermFilter(ITimeService timeService, IUserService userService,
			String appId, String entityNumber) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		List<QFilter> result = new ArrayList<>(2);
		// Both bounds are inclusive: a record taking effect or expiring at this moment is kept.
		// The time is read once per bound, so the two reads may differ slightly.
		if (type.getProperties().containsKey("effectdate")) {
			result.add(new QFilter("effectdate", "<=", timeService.getCurrentSystemTime()));
		}
		if (type.getProperties().containsKey("expdate")) {
			result.add(new QFilter("expdate", ">=", timeService.getCurrentSystemTime()));
		}
		return result;
	}

	/**
	 * Records of the organization held in the model's organization field, matched on the entity's main
	 * organization; none when either is not set.
	 */
	private static List<QFilter> buildOrgFilter(String orgProp, IDataModel model, Integer rowIndex,
			String entityNumber) {
		List<QFilter> result = new ArrayList<>(1);
		String recordOrg = EntityMetadataCache.getDataEntityType(entityNumber).getMainOrg();
		// Either name blank means no organization limit.
		if (StringUtils.isBlank(orgProp) || StringUtils.isBlank(recordOrg)) {
			return result;
		}
		Object org = rowIndex == null ? model.getValue(orgProp) : model.getValue(orgProp, rowIndex);
		// A value that is not a DynamicObject, null included, gives no limit. Example: main
		// organization "org" gives "org.id" = the picked organization's key.
		if (org instanceof DynamicObject) {
			result.add(new QFilter(recordOrg + ".id", "=", ((DynamicObject) org).getPkValue()));
		}
		return result;
	}

	/**
	 * The values that filter: those not null and not blank, as texts.
	 */
	public static List<String> getValidValues(List<Object> values) {
		List<String> result = new ArrayList<>();
		if (values != null) {
			for (Object value : values) {
				// Null and blank values such as " " are left out. Others are kept as their
				// toString, in order.
				if (value != null && StringUtils.isNotBlank(value.toString())) {
					result.add(value.toString());
				}
			}
		}
		return result;
	}
}
