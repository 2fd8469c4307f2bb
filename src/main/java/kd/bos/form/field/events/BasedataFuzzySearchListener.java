package kd.bos.form.field.events;

/**
 * Hears the fuzzy-search results of a basedata field.
 */
public interface BasedataFuzzySearchListener {
	/**
	 * May edit the rows or swap the list on the event.
	 */
	void handleData(BasedataFuzzySearchEvent evt);
}
