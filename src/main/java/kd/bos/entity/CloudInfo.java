package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A cloud (a group of apps): its id, number, name and whether it is virtual, a grouping that holds
 * no business apps of its own.
 */
public class CloudInfo {
	private String id;
	private String number;
	private LocaleString name;
	private boolean virtual;

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public LocaleString getName() {
		return name;
	}

	public boolean isVirtual() {
		return virtual;
	}

	/**
	 * Whether the cloud with the id is a virtual one; false for an unknown cloud.
	 */
	public static boolean isVirtualCloud(String cloudId) {
		// Asks EntityMetadataCache on every call; nothing is kept here.
		CloudInfo cloud = EntityMetadataCache.getCloudInfo(cloudId);
		return cloud != null && cloud.isVirtual();
	}
}
