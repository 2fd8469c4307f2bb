package kd.bos.entity.gray;

/**
 * The gray-upgrade record of one metadata number.
 */
public class MetaGrayInfo {
	private final String mainAppId;

	/**
	 * The main app id is fixed at construction; there is no setter.
	 */
	public MetaGrayInfo(String mainAppId) {
		this.mainAppId = mainAppId;
	}

	public String getMainAppId() {
		return mainAppId;
	}
}
