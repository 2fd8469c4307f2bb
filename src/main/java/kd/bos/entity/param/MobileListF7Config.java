package kd.bos.entity.param;

/**
 * How a basedata F7 list shows on mobile: whether the mobile list (and its tree) is used, the fields of a list
 * row (primary, second, icon), whether it opens modal and how many rows a page loads.
 */
public class MobileListF7Config {
	private boolean enabled;
	private boolean enabledTree;
	/**
	 * The row field names are null when unset.
	 */
	private String primaryField;
	private String secondField;
	private String iconField;
	private boolean showModal;
	/**
	 * Rows a page loads when the parameter leaves it unset.
	 */
	private int pageRow = 20;

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isEnabledTree() {
		return enabledTree;
	}

	public String getPrimaryField() {
		return primaryField;
	}

	public String getSecondField() {
		return secondField;
	}

	public String getIconField() {
		return iconField;
	}

	public boolean isShowModal() {
		return showModal;
	}

	public int getPageRow() {
		return pageRow;
	}
}
