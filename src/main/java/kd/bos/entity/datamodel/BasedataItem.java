package kd.bos.entity.datamodel;

import java.util.Objects;

import kd.bos.entity.BasedataEntityType;

/**
 * A basedata value to look up: the field it is for, the basedata entity, the org whose basedata may be used, the
 * field searched and the value searched for, and the tag and version control that set lookups of the same value
 * apart. Items are equal when all but the entity type are.
 */
public class BasedataItem {
	private String fieldKey;
	private final String entityNumber;
	private final BasedataEntityType refBDType;
	private final Long orgId;
	private final String searchKey;
	private String searchValue;
	private String bizTag;
	private final String versionControl;

	public BasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
			String searchKey, String searchValue) {
		// bizTag and versionControl default to null, which equals only another null.
		this(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue, null);
	}

	public BasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
			String searchKey, String searchValue, String bizTag) {
		this(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue, bizTag, null);
	}

	public BasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
			String searchKey, String searchValue, String bizTag, String versionControl) {
		this.fieldKey = fieldKey;
		this.entityNumber = entityNumber;
		this.refBDType = refBDType;
		this.orgId = orgId;
		this.searchKey = searchKey;
		this.searchValue = searchValue;
		this.bizTag = bizTag;
		this.versionControl = versionControl;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	/**
	 * fieldKey, searchValue and bizTag take part in equals and hashCode. Changing one on an item
	 * already held in a HashSet or as a HashMap key makes it unfindable.
	 */
	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public BasedataEntityType getRefBDType() {
		return refBDType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public String getSearchValue() {
		return searchValue;
	}

	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}

	public String getBizTag() {
		return bizTag;
	}

	public void setBizTag(String bizTag) {
		this.bizTag = bizTag;
	}

	public String getVersionControl() {
		return versionControl;
	}

	@Override
	public boolean equals(Object obj) {
		// refBDType is left out, so items built with different type objects for the same entity
		// are equal. instanceof lets a subclass instance compare equal.
		if (!(obj instanceof BasedataItem)) {
			return false;
		}
		BasedataItem other = (BasedataItem) obj;
		return Objects.equals(fieldKey, other.fieldKey) && Objects.equals(entityNumber, other.entityNumber)
				&& Objects.equals(orgId, other.orgId) && Objects.equals(searchKey, other.searchKey)
				&& Objects.equals(searchValue, other.searchValue) && Objects.equals(bizTag, other.bizTag)
				&& Objects.equals(versionControl, other.versionControl);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal items always share a hash.
		return Objects.hash(fieldKey, entityNumber, orgId, searchKey, searchValue, bizTag, versionControl);
	}
}
