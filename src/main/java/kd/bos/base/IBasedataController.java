package kd.bos.base;

import kd.bos.form.field.events.AddFuzzySearchEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/**
 * A controller plugin of a basedata type (named in the type's metadata): it limits which records
 * fields may pick and adds columns to the fuzzy-search drop-down.
 */
public interface IBasedataController {

	/**
	 * Adds to the event the filters that restrict the records a lookup may pick.
	 */
	void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event);

	/**
	 * Adds to the event the extra columns of the fuzzy-search drop-down.
	 */
	void addFuzzySearchField(AddFuzzySearchEvent event);
}
