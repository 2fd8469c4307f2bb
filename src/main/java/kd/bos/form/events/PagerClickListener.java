package kd.bos.form.events;

/**
 * Hears the paging of a grid.
 */
public interface PagerClickListener {
	/**
	 * Called with the page now shown and the rows per page.
	 */
	void pagerClick(PagerClickEvent evt);
}
