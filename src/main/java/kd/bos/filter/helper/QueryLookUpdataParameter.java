package kd.bos.filter.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;

/**
 * What a basedata fuzzy lookup asks for: the basedata type, the text searched in which fields, the
 * fields shown and their row positions, the page (start row from 0, row count), the list parameter
 * whose filters apply, and whether rows keep the default order (by number) rather than best match
 * first.
 */
public class QueryLookUpdataParameter extends RefBillQueryLookUpdataParameter {

	public QueryLookUpdataParameter(BasedataEntityType entityType, List<String> searchFields, List<String> showFields,
			String searchKey, int start, int top, Map<String, Integer> fieldsIndexMap) {
		super(entityType, searchFields, showFields, searchKey, start, top, fieldsIndexMap);
	}

	@Override
	public BasedataEntityType getEntityType() {
		// The constructor takes only a BasedataEntityType, so the cast returns that type; the
		// basedata helper reads its number and name properties.
		return (BasedataEntityType) super.getEntityType();
	}
}
