package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

/**
 * What the flex panel's meta is built from: the form, the flex field's key, its flex type and the flex
 * properties to show, and those whose pickers show frequently used data.
 */
public class CreateFlexMetaArgs {
	private final String formId;
	private final String flexKey;
	private final int flexTypeId;
	private final List<Long> flexPropertyIds;
	/**
	 * Starts empty, so it is never null unless set so.
	 */
	private List<Long> showFrequentIds = new ArrayList<>();

	public CreateFlexMetaArgs(String formId, String flexKey, int flexTypeId, List<Long> flexPropertyIds) {
		this.formId = formId;
		this.flexKey = flexKey;
		this.flexTypeId = flexTypeId;
		// The id list is held as given, not copied.
		this.flexPropertyIds = flexPropertyIds;
	}

	public String getFormId() {
		return formId;
	}

	public String getFlexKey() {
		return flexKey;
	}

	public int getFlexTypeId() {
		return flexTypeId;
	}

	public List<Long> getFlexPropertyIds() {
		return flexPropertyIds;
	}

	public List<Long> getShowFrequentIds() {
		return showFrequentIds;
	}

	public void setShowFrequentIds(List<Long> showFrequentIds) {
		this.showFrequentIds = showFrequentIds;
	}
}
