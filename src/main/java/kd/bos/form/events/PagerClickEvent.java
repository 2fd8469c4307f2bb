package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised by a grid when the user pages or changes the rows per page: the page now shown and the
 * rows per page.
 */
public class PagerClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed when the grid raises the event, so a listener reads the new paging but cannot change
	 * it.
	 */
	private final int currentPageIndex;
	private final int pageRows;

	public PagerClickEvent(Object source, int currentPageIndex, int pageRows) {
		super(source);
		this.currentPageIndex = currentPageIndex;
		this.pageRows = pageRows;
	}

	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	public int getPageRows() {
		return pageRows;
	}
}
