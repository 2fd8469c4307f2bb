package kd.bos.entity.datamodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;

/**
 * The format information the client applies to amounts, quantities and date-times: a currency's symbol and
 * precisions, a unit's precision, an organization's time zone. Read from the records' fields "sign",
 * "amtprecision", "priceprecision" (currency), "precision" (unit, and a material's own quantity precision) and
 * "timezone" (organization: a zone id, or a record whose number is one).
 */
public class FmtInfoUtils {
	/** The setting that lets a material's precision decide its quantities' precision ("true" / "false"). */
	public static final String MATERIAL_PRECISION = "bos.materialprecision";
	/** The setting naming the number of the main currency, "CNY" when not set. */
	public static final String MAIN_CURRENCY = "bos.maincurrency";
	private static final String CURRENCY_ENTITY = "bd_currency";
	private static final String PRECISION = "precision";

	/** Whether a material's precision decides the precision of its quantities. */
	public static boolean applyMaterialPrecision() {
		// An unset setting, or any value other than "true", means off.
		return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(MATERIAL_PRECISION));
	}

	/** Whether material precision applies and the model has a unit field tied to a material field. */
	public static boolean applyMaterialPrecision(IDataModel model) {
		// The setting is checked first, so the entity tree is walked only when it is on; the first
		// matching unit field ends the walk.
		if (!applyMaterialPrecision()) {
			return false;
		}
		for (EntityType type : model.getDataEntityType().getAllEntities().values()) {
			for (IDataEntityProperty prop : type.getProperties()) {
				if (prop instanceof UnitProp && StringUtils.isNotBlank(((UnitProp) prop).getMaterielField())) {
					return true;
				}
			}
		}
		return false;
	}

	/** The format of a unit: {"precision": n}; empty for no unit. */
	public static Map<String, Object> getUnitFmt(DynamicObject unit) {
		Map<String, Object> fmt = new HashMap<>(2);
		// A null unit, or a missing or null precision, leaves the map empty rather than holding
		// null.
		putIfPresent(fmt, unit, PRECISION);
		return fmt;
	}

	/**
	 * The format of a unit field's value on a row: the unit's, with the material's own precision instead when
	 * material precision applies and the material has one.
	 */
	public static Map<String, Object> getUnitFmt(UnitProp prop, DynamicObject unit, DynamicObject materiel) {
		Map<String, Object> fmt = getUnitFmt(unit);
		if (materiel != null && StringUtils.isNotBlank(prop.getMaterielField()) && applyMaterialPrecision()) {
			// Same key "precision", so the material's value replaces the unit's. The setting is
			// checked again here, so a passed material is ignored when it is off.
			putIfPresent(fmt, materiel, PRECISION);
		}
		return fmt;
	}

	/** The format of a currency: {"sign", "amtprecision", "priceprecision"}; empty for no currency. */
	public static Map<String, Object> getCurrencyFmt(DynamicObject currency) {
		Map<String, Object> fmt = new HashMap<>(4);
		putIfPresent(fmt, currency, "sign");
		putIfPresent(fmt, currency, "amtprecision");
		putIfPresent(fmt, currency, "priceprecision");
		return fmt;
	}

	/**
	 * The time zone of an organization: {"timezone": zone id, "offset": minutes from UTC now}; the server's zone
	 * when the organization has none.
	 */
	public static Map<String, Object> getTimeZone(DynamicObject org) {
		// A zone record is reduced to its number, which is then used as the zone id.
		Object zone = org != null && org.containsProperty("timezone") ? org.get("timezone") : null;
		if (zone instanceof DynamicObject) {
			zone = ((DynamicObject) zone).getString("number");
		}
		// TimeZone.getTimeZone gives GMT for an id it does not know.
		TimeZone tz = zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone.toString());
		Map<String, Object> fmt = new HashMap<>(2);
		fmt.put("timezone", tz.getID());
		// The offset at this moment, daylight saving included, in minutes: UTC+8 is 28800000 ms /
		// 60000 = 480.
		fmt.put("offset", tz.getOffset(System.currentTimeMillis()) / 60000);
		return fmt;
	}

	/**
	 * The format of the main currency (see MAIN_CURRENCY); empty when no currency has that number, or there is
	 * no currency entity (bd_currency) at all.
	 */
	public static Map<String, Object> getMainCurrencyFmt() {
		String number = SystemPropertyUtils.getProptyByTenant(MAIN_CURRENCY);
		Map<Object, DynamicObject> found;
		try {
			found = BusinessDataReader.loadFromCache(CURRENCY_ENTITY,
					new QFilter[] { new QFilter("number", "=", number == null ? "CNY" : number) });
		} catch (KDException e) {
			// Only a missing currency entity is swallowed; any other failure propagates.
			if (e.getErrorCode() != BosErrorCode.metaNotFound) {
				throw e;
			}
			found = Collections.emptyMap();
		}
		// With several matches, the first the map yields is used. No match gives an empty format.
		return getCurrencyFmt(found.isEmpty() ? null : found.values().iterator().next());
	}

	private static void putIfPresent(Map<String, Object> fmt, DynamicObject record, String field) {
		// A null value is left out, so the client sees no key rather than null.
		if (record != null && record.containsProperty(field) && record.get(field) != null) {
			fmt.put(field, record.get(field));
		}
	}
}
