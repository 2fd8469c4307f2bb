package kd.bos.entity.property;

/**
 * A field that refers to an organization, for one organization function ("01" administrative,
 * ...).
 */
public class OrgProp extends BasedataProp {
	/**
	 * The organization function code the field picks organizations for; null when unset.
	 */
	private String orgFunc;

	public String getOrgFunc() {
		return orgFunc;
	}
}
