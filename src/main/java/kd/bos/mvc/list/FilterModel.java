/*
 * Stores and reads the current user's filter schemes for one form id in the base database route,
 * split by the fisf7 flag into ordinary lists ('0') and F7 lists ('1'). Own schemes are those the
 * user owns. Shared schemes are found by joining the share table on the user and are marked as
 * shared. Setting a default clears the flag on the user's other schemes of the same form and kind,
 * then sets it on the chosen scheme. Saving, updating and deleting also keep the name rows for the
 * request language and the share rows in step.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.list.query.SchemeQuery;

/**
 * The filter model a list view creates, keeping the schemes in t_bas_filterscheme (names in
 * t_bas_filterscheme_l, shares in t_bas_filterschemeshare).
 */
public class FilterModel implements IFilterModel {
	private final MainEntityType dataType;
	private String formId;

	public FilterModel(MainEntityType dataType, String formId) {
		this.dataType = dataType;
		this.formId = formId;
	}

	@Override
	public void setFormId(String formId) {
		this.formId = formId;
	}

	@Override
	public MainEntityType getDataType() {
		return dataType;
	}

	@Override
	public FilterObject getFilterObject() {
		return new FilterObject(dataType);
	}

	@Override
	public List<FilterScheme> getSchemeList() {
		return ownSchemes("0");
	}

	@Override
	public List<FilterScheme> getF7SchemeList() {
		return ownSchemes("1");
	}

	/**
	 * fuserid here is the scheme's owner, unlike sharedSchemes, where the user is matched on the
	 * share row.
	 */
	private List<FilterScheme> ownSchemes(String f7) {
		return new SchemeQuery().getSchemes("WHERE s.fformid = ? AND s.fuserid = ? AND s.fisf7 = ?", formId, userId(),
				f7);
	}

	@Override
	public List<FilterScheme> getSharedSchemeList() {
		return sharedSchemes("0");
	}

	@Override
	public List<FilterScheme> getF7SharedSchemeList() {
		return sharedSchemes("1");
	}

	private List<FilterScheme> sharedSchemes(String f7) {
		List<FilterScheme> schemes = new SchemeQuery().getSchemes(
				"JOIN t_bas_filterschemeshare sh ON sh.fschemeid = s.fschemeid "
						+ "WHERE s.fformid = ? AND sh.fuserid = ? AND s.fisf7 = ?",
				formId, userId(), f7);
		// These rows come through the share table, so they are marked to tell them from the user's
		// own schemes.
		for (FilterScheme scheme : schemes) {
			scheme.setShare(true);
		}
		return schemes;
	}

	@Override
	public boolean updateScheme(String schemeId, boolean isDefault, StringBuilder errorMessage) {
		return setDefault(schemeId, isDefault, errorMessage);
	}

	@Override
	public boolean updateF7Scheme(String schemeId, boolean isDefault, StringBuilder errorMessage) {
		return setDefault(schemeId, isDefault, errorMessage);
	}

	/**
	 * The default is one per user, form and list kind: setting it takes it from the others.
	 */
	private boolean setDefault(String schemeId, boolean isDefault, StringBuilder errorMessage) {
		if (isDefault) {
			// The subquery takes the kind of the chosen scheme, so making an F7 scheme the default
			// clears only the user's F7 defaults for this form. Running this before the next
			// update leaves the chosen scheme as the only default. When no row has that fid, the
			// subquery gives NULL and nothing is cleared.
			DB.update(DBRoute.base, "UPDATE t_bas_filterscheme SET fisdefault = '0' WHERE fuserid = ? AND fformid = ? "
					+ "AND fisf7 = (SELECT fisf7 FROM t_bas_filterscheme WHERE fid = ?)",
					new Object[] { userId(), formId, schemeId });
		}
		// Matching on fuserid means only the user's own scheme changes; zero rows makes done
		// report a failure.
		int rows = DB.update(DBRoute.base, "UPDATE t_bas_filterscheme SET fisdefault = ? WHERE fid = ? AND fuserid = ?",
				new Object[] { isDefault ? "1" : "0", schemeId, userId() });
		return done(rows, errorMessage);
	}

	@Override
	public boolean saveScheme(FilterScheme filterScheme, StringBuilder errorMessage) {
		String lang = RequestContext.get().getLang().toString();
		if (filterScheme.getId() == null) {
			// The id is the highest fseq plus one, and the same value is stored as fseq: with fseq
			// 1 to 7 present, the new scheme gets id "8" and fseq 8; with an empty table, COALESCE
			// gives 1.
			long seq = DB.query(DBRoute.base, "SELECT COALESCE(MAX(fseq), 0) + 1 FROM t_bas_filterscheme", null,
					rs -> rs.next() ? rs.getLong(1) : 1L);
			filterScheme.setId(Long.toString(seq));
			DB.update(DBRoute.base, "INSERT INTO t_bas_filterscheme (fid, fformid, fuserid, fscheme, fdescription, "
					+ "fisdefault, fisf7, fseq) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { filterScheme.getId(), filterScheme.getFormId(), filterScheme.getUserId(),
							filterScheme.getScheme(), filterScheme.getDescription(), filterScheme.isDefault() ? "1" : "0",
							filterScheme.isF7() ? "1" : "0", seq });
			DB.update(DBRoute.base, "INSERT INTO t_bas_filterscheme_l (fid, flocaleid, fname) VALUES (?, ?, ?)",
					new Object[] { filterScheme.getId(), lang, filterScheme.getSchemeName() });
			return true;
		}
		// Success rests on this row count alone. Only the name in the request language is
		// replaced, so names in other languages stay.
		int rows = DB.update(DBRoute.base, "UPDATE t_bas_filterscheme SET fscheme = ?, fdescription = ? WHERE fid = ?",
				new Object[] { filterScheme.getScheme(), filterScheme.getDescription(), filterScheme.getId() });
		DB.update(DBRoute.base, "DELETE FROM t_bas_filterscheme_l WHERE fid = ? AND flocaleid = ?",
				new Object[] { filterScheme.getId(), lang });
		DB.update(DBRoute.base, "INSERT INTO t_bas_filterscheme_l (fid, flocaleid, fname) VALUES (?, ?, ?)",
				new Object[] { filterScheme.getId(), lang, filterScheme.getSchemeName() });
		return done(rows, errorMessage);
	}

	@Override
	public boolean deleteScheme(String schemeId, StringBuilder errorMessage) {
		// Shares are deleted first because this subquery finds fschemeid through the scheme row,
		// which the last delete removes.
		DB.update(DBRoute.base, "DELETE FROM t_bas_filterschemeshare WHERE fschemeid = "
				+ "(SELECT fschemeid FROM t_bas_filterscheme WHERE fid = ?)", new Object[] { schemeId });
		DB.update(DBRoute.base, "DELETE FROM t_bas_filterscheme_l WHERE fid = ?", new Object[] { schemeId });
		return done(DB.update(DBRoute.base, "DELETE FROM t_bas_filterscheme WHERE fid = ?", new Object[] { schemeId }),
				errorMessage);
	}

	@Override
	public boolean deleteShareUser(String schemeId, StringBuilder errorMessage) {
		return done(DB.update(DBRoute.base, "DELETE FROM t_bas_filterschemeshare WHERE fuserid = ? AND fschemeid = "
				+ "(SELECT fschemeid FROM t_bas_filterscheme WHERE fid = ?)", new Object[] { userId(), schemeId }),
				errorMessage);
	}

	@Override
	public Long getSharedSchemeId(String schemeId) {
		// The lowest share row id of the scheme, or null when it is not shared.
		return DB.query(DBRoute.base, "SELECT MIN(sh.fid) FROM t_bas_filterschemeshare sh JOIN t_bas_filterscheme s "
				+ "ON sh.fschemeid = s.fschemeid WHERE s.fid = ?", new Object[] { schemeId },
				rs -> rs.next() && rs.getObject(1) != null ? rs.getLong(1) : null);
	}

	private static long userId() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * Zero rows means no scheme matched: the message is appended and false is returned.
	 */
	private static boolean done(int rows, StringBuilder errorMessage) {
		if (rows == 0) {
			errorMessage.append("no such scheme");
		}
		return rows > 0;
	}
}
