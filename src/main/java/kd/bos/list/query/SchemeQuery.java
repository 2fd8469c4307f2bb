package kd.bos.list.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterScheme.LocaleFilterScheme;

/**
 * Reads filter schemes from the tables t_bas_filterscheme (schemes) and t_bas_filterscheme_l (their
 * names by language).
 */
public class SchemeQuery {
	private static final String SELECT = "SELECT s.fid, s.fformid, s.fuserid, s.fscheme, s.fdescription, s.fisdefault, "
			+ "s.fisfixed, s.fisf7, l.flocaleid, l.fname FROM t_bas_filterscheme s "
			+ "LEFT JOIN t_bas_filterscheme_l l ON l.fid = s.fid ";

	/**
	 * The scheme with the id, or null when there is none.
	 */
	public FilterScheme getScheme(String schemeId) {
		List<FilterScheme> schemes = getSchemes("WHERE s.fid = ?", schemeId);
		return schemes.isEmpty() ? null : schemes.get(0);
	}

	/**
	 * The schemes the rest of the query selects (joins and conditions on the scheme table "s"), in the
	 * order saved, with their names; the name in the current language (else the first) is the scheme name.
	 */
	public List<FilterScheme> getSchemes(String sqlTail, Object... params) {
		String lang = RequestContext.get().getLang().toString();
		// Ordering by sequence, then language, keeps the schemes in saved order and each scheme's
		// name rows together.
		Map<String, FilterScheme> schemes = DB.query(DBRoute.base, SELECT + sqlTail + " ORDER BY s.fseq, l.flocaleid",
				params, rs -> {
					Map<String, FilterScheme> found = new LinkedHashMap<>();
					while (rs.next()) {
						// The join yields one row per name, so a scheme already built only gets
						// another name.
						FilterScheme scheme = found.get(rs.getString(1));
						if (scheme == null) {
							scheme = new FilterScheme();
							scheme.setId(rs.getString(1));
							scheme.setFormId(rs.getString(2));
							scheme.setUserId(rs.getLong(3));
							scheme.setScheme(rs.getString(4));
							scheme.setDescription(rs.getString(5));
							scheme.setDefault("1".equals(rs.getString(6)));
							scheme.setFixed("1".equals(rs.getString(7)));
							scheme.setF7("1".equals(rs.getString(8)));
							found.put(scheme.getId(), scheme);
						}
						// A scheme with no name rows comes back from the left join with a null
						// language column.
						if (rs.getString(9) != null) {
							scheme.getLocaleFilterScheme().put(rs.getString(9), new LocaleFilterScheme(rs.getString(10)));
							// The first name is taken as a fallback; a later row in the current
							// language replaces it.
							if (scheme.getSchemeName() == null || lang.equals(rs.getString(9))) {
								scheme.setSchemeName(rs.getString(10));
							}
						}
					}
					return found;
				});
		return new ArrayList<>(schemes.values());
	}
}
