package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

/**
 * Raised when an import looked up basedata values: the primary keys found for each search item that did not
 * find exactly one, which a listener may change. The source is the import row.
 */
public class QueryImportBasedataEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * The getter hands out this map itself, so listener changes land in the caller's map.
	 * Transient: the map is left out when the event is serialized.
	 */
	private final transient Map<BasedataItem, List<Object>> searchResult;

	public QueryImportBasedataEventArgs(Object source, Map<BasedataItem, List<Object>> searchResult) {
		super(source);
		this.searchResult = searchResult;
	}

	public Map<BasedataItem, List<Object>> getSearchResult() {
		return searchResult;
	}
}
