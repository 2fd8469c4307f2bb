package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters and sorts a user set on an entry grid; the filter list is live, the sort list replaced whole.
 */
public class EntryQueryParam {
	/**
	 * Starts empty, not null, so callers can add filters straight to the returned list.
	 */
	private List<EntryFilterItemInfo> filterItems = new ArrayList<>();
	private List<EntrySortItemInfo> sortItems;

	public List<EntryFilterItemInfo> getFilterItems() {
		return filterItems;
	}

	public List<EntrySortItemInfo> getSortItems() {
		return sortItems;
	}

	/** Sets the sorts; null or empty for none. */
	public void setSortItems(List<EntrySortItemInfo> sortItems) {
		this.sortItems = sortItems;
	}

	/** Whether any filter or sort is set. */
	public boolean needFilterAndSort() {
		// && binds tighter than ||, so this is true when either list is non-null and non-empty.
		return filterItems != null && !filterItems.isEmpty() || sortItems != null && !sortItems.isEmpty();
	}
}
