package kd.bos.entity.param;

/**
 * The parameters of a bill or basedata entity, as read from its parameter setting.
 */
public class BillParam {
	/**
	 * Created with the parameter, so this getter never returns null, unlike getFuzzySearch.
	 */
	private MobileListF7Config mobileListF7Config = new MobileListF7Config();
	private FuzzySearch fuzzySearch;

	public MobileListF7Config getMobileListF7Config() {
		return mobileListF7Config;
	}

	/**
	 * The entity's fuzzy-search setting; null when the parameter sets none.
	 */
	public FuzzySearch getFuzzySearch() {
		return fuzzySearch;
	}
}
