package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UnitProp;

/**
 * The formats of an entry's rows for the client, worked out from the field that decides each
 * formatted field's format (its currency, unit or organization):
 * <ul>
 * <li>colfmt: by header field, the format of the header's currency, unit or organization;</li>
 * <li>currencyfmt, unitfmt, timezonefmt: by number, the format of each currency, unit and
 * organization found in the rows;</li>
 * <li>row formats: by row index (among all rows), the unit formats of units that take their
 * precision from the row's material, by unit number.</li>
 * </ul>
 */
public class NumberFormatProvider {
	private static final String NUMBER = "number";

	private final Map<String, Object> colfmt = new HashMap<>();
	private final Map<String, Object> currencyfmt = new HashMap<>();
	private final Map<String, Object> unitfmt = new HashMap<>();
	private final Map<String, Object> timeZoneFmt = new HashMap<>();
	private final Map<Integer, Map<String, Object>> rowFmtInfo = new HashMap<>();

	public NumberFormatProvider(NumberFormatInitParam param) {
		for (FmtField field : param.getFmtFields()) {
			String controlKey = field.getControlPropName();
			// A field with no deciding property is not formatted here.
			if (StringUtils.isBlank(controlKey)) {
				continue;
			}
			DynamicObject header = param.getDataEntity();
			// A control key on the header wins: its format goes to colfmt and the rows are not
			// scanned for it.
			if (header != null && header.containsProperty(controlKey)) {
				addHeaderFormat(param, header, controlKey);
				continue;
			}
			for (int i = 0; i < param.getDataEntitys().size(); i++) {
				DynamicObject row = param.getDataEntitys().get(i);
				if (row.containsProperty(controlKey)) {
					// Keys are indexes among all entry rows, not within this batch.
					addRowFormat(param, row, param.getRowStartIndex() + i, controlKey);
				}
			}
		}
	}

	private void addHeaderFormat(NumberFormatInitParam param, DynamicObject header, String controlKey) {
		IDataEntityProperty prop = header.getDataEntityType().getProperty(controlKey);
		Object value = header.get(controlKey);
		// A null or non-record value (nothing chosen) yields no format.
		if (!(value instanceof DynamicObject)) {
			return;
		}
		DynamicObject control = (DynamicObject) value;
		// Properties other than currency, unit and organization add nothing.
		if (prop instanceof CurrencyProp) {
			colfmt.put(controlKey, FmtInfoUtils.getCurrencyFmt(control));
		} else if (prop instanceof UnitProp) {
			DynamicObject materiel = materiel(param, (UnitProp) prop, header);
			colfmt.put(controlKey, materiel == null ? FmtInfoUtils.getUnitFmt(control)
					: FmtInfoUtils.getUnitFmt((UnitProp) prop, control, materiel));
		} else if (prop instanceof OrgProp) {
			colfmt.put(controlKey, FmtInfoUtils.getTimeZone(control));
		}
	}

	private void addRowFormat(NumberFormatInitParam param, DynamicObject row, int rowIndex, String controlKey) {
		IDataEntityProperty prop = row.getDataEntityType().getProperty(controlKey);
		Object value = row.get(controlKey);
		if (!(value instanceof DynamicObject)) {
			return;
		}
		DynamicObject control = (DynamicObject) value;
		// Keyed by the record's number, so rows sharing a currency, unit or org share one entry; a
		// later row overwrites an earlier one.
		String number = control.getString(NUMBER);
		if (prop instanceof CurrencyProp) {
			currencyfmt.put(number, FmtInfoUtils.getCurrencyFmt(control));
		} else if (prop instanceof UnitProp) {
			DynamicObject materiel = materiel(param, (UnitProp) prop, row);
			// Without a material, precision depends only on the unit, so one entry per unit
			// suffices. With a material it can differ per row.
			if (materiel == null) {
				unitfmt.put(number, FmtInfoUtils.getUnitFmt(control));
			} else {
				rowFmtInfo.computeIfAbsent(rowIndex, k -> new HashMap<>()).put(number,
						FmtInfoUtils.getUnitFmt((UnitProp) prop, control, materiel));
			}
		} else if (prop instanceof OrgProp) {
			timeZoneFmt.put(number, FmtInfoUtils.getTimeZone(control));
		}
	}

	/**
	 * The material a unit takes its precision from in the entity, or null when precision does not
	 * follow the material or there is none.
	 */
	private static DynamicObject materiel(NumberFormatInitParam param, UnitProp unit, DynamicObject entity) {
		String key = unit.getMaterielField();
		// The material is read only from the same entity as the unit, so a header material does
		// not apply to a row unit.
		if (!param.isApplyMaterialPrecision() || StringUtils.isBlank(key) || !entity.containsProperty(key)) {
			return null;
		}
		Object materiel = entity.get(key);
		return materiel instanceof DynamicObject ? (DynamicObject) materiel : null;
	}

	public Map<String, Object> getColfmt() {
		return colfmt;
	}

	public Map<String, Object> getCurrencyfmt() {
		return currencyfmt;
	}

	public Map<String, Object> getUnitfmt() {
		return unitfmt;
	}

	public Map<String, Object> getTimeZoneFmt() {
		return timeZoneFmt;
	}

	public Map<Integer, Map<String, Object>> getRowFmtInfo() {
		return rowFmtInfo;
	}
}
