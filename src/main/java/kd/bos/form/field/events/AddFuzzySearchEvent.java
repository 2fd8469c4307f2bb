package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.param.ShowColumn;

/**
 * Answer of a basedata app's service to "addFuzzySearchField": the extra columns shown in the
 * fuzzy-search drop-down of that basedata. The source is the basedata's entity number.
 */
public class AddFuzzySearchEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Created empty and never replaced. There is no setter, so services add to this list rather
	 * than assign one.
	 */
	private final List<ShowColumn> showColumns = new ArrayList<>();

	public AddFuzzySearchEvent(Object source) {
		super(source);
	}

	/**
	 * The extra columns; the service adds to it.
	 */
	public List<ShowColumn> getShowColumns() {
		return showColumns;
	}
}
