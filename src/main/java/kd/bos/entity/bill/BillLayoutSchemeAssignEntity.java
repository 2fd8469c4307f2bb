package kd.bos.entity.bill;

/**
 * A layout scheme assigned to a bill form for an organization and bill type: the form (layout)
 * the bill is shown in.
 */
public class BillLayoutSchemeAssignEntity {
	/**
	 * Both values are fixed at construction. id is a boxed Long, so null is accepted.
	 */
	private final Long id;
	private final String layoutFormId;

	public BillLayoutSchemeAssignEntity(Long id, String layoutFormId) {
		this.id = id;
		this.layoutFormId = layoutFormId;
	}

	public Long getId() {
		return id;
	}

	public String getLayoutFormId() {
		return layoutFormId;
	}
}
