package kd.bos.entity.nameversion;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

/**
 * Name versions of basedata: the names a record bore over time, kept in the table t_bas_nameversion
 * (fentity, fdataid, fname, fstartdate, fenddate: from the start date up to, not including, the end
 * date; no end date: still in force). An entity is under name version control when the table holds
 * versions of it.
 */
public class NameVersionService {
	/**
	 * One shared instance; it keeps no state.
	 */
	private static final NameVersionService instance = new NameVersionService();

	public static NameVersionService getInstance() {
		return instance;
	}

	public boolean enableNameVersionControl(String entityName) {
		// True when at least one version row exists for the entity, whatever its dates.
		return DB.query(DBRoute.basedata, "SELECT 1 FROM t_bas_nameversion WHERE fentity = ?",
				new Object[] { entityName }, rs -> rs.next());
	}

	/**
	 * The record with the name in force on the date: a copy when a version covers the date, else the
	 * record itself.
	 */
	public DynamicObject getNameVersionData(DynamicObject data, Date date) {
		// With no record or no date, the record comes back as it is.
		if (data == null || date == null) {
			return data;
		}
		DynamicObjectType type = data.getDataEntityType();
		// The end date is exclusive, so a version ending on the date no longer applies. If
		// versions overlap, the latest start wins, since only the first row is read. fdataid is
		// matched as the key's text, e.g. 42L as "42".
		String name = DB.query(DBRoute.basedata,
				"SELECT fname FROM t_bas_nameversion WHERE fentity = ? AND fdataid = ? AND fstartdate <= ?"
						+ " AND (fenddate IS NULL OR fenddate > ?) ORDER BY fstartdate DESC",
				new Object[] { type.getName(), String.valueOf(data.getPkValue()), new Timestamp(date.getTime()),
						new Timestamp(date.getTime()) },
				rs -> rs.next() ? rs.getString(1) : null);
		if (name == null) {
			return data;
		}
		// Basedata types name their name property; other types are assumed to use "name".
		String nameProp = type instanceof BasedataEntityType ? ((BasedataEntityType) type).getNameProperty() : "name";
		// Works on a copy, so the caller's record keeps its current name.
		DynamicObject copy = (DynamicObject) type.createInstance();
		for (IDataEntityProperty prop : type.getProperties()) {
			// Collections are left out of the copy. Other values are shared with the record, not
			// cloned.
			if (!(prop instanceof ICollectionProperty)) {
				copy.set(prop.getName(), data.get(prop.getName()));
			}
		}
		Object old = data.get(nameProp);
		// Keeps the kind of the old value: a plain string stays a string, and anything else gets a
		// LocaleString of the name.
		copy.set(nameProp, old instanceof String ? name : new LocaleString(name));
		return copy;
	}

	/**
	 * The record with the name in force on the row's date: the value of the version control field of
	 * the row's entity, or today when the row has none.
	 */
	public DynamicObject getNameVersionData(DynamicObject data, DynamicObject currentRow) {
		// Defaults to today. That also holds when the row's version control field is unset, empty
		// or not a date.
		Date date = new Date();
		if (currentRow != null && currentRow.getDataEntityType() instanceof MainEntityType) {
			String field = ((MainEntityType) currentRow.getDataEntityType()).getVersionControl();
			Object value = field == null || field.isEmpty() ? null : currentRow.get(field);
			if (value instanceof Date) {
				date = (Date) value;
			}
		}
		return getNameVersionData(data, date);
	}
}
