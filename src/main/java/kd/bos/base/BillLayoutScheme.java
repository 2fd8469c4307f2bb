package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;

/**
 * The layout scheme of a bill for an organization and bill type: the assignment of the bill form's
 * layout schemes (entity "bos_layoutscheme": "billformid", "org", "billtype", "layout") that
 * matches both, if any.
 */
public class BillLayoutScheme {
	private static final String ENTITY = "bos_layoutscheme";
	/**
	 * May be null only if the constructor was given null.
	 */
	private final BillLayoutParameter layoutValue;
	private final BillLayoutSchemeAssignEntity layoutScheme;

	public BillLayoutScheme(IBillModel model, BillShowParameter parameter, BillLayoutParameter layoutValue) {
		this.layoutValue = layoutValue;
		// A scheme must match the form's entity, the org and the bill type, all three.
		QFilter filter = new QFilter("billformid", "=", model.getDataEntityType().getName())
				.and(new QFilter("org", "=", layoutValue.getOrgId()))
				.and(new QFilter("billtype", "=", layoutValue.getBillTypeId()));
		BillLayoutSchemeAssignEntity found = null;
		for (DynamicObject row : BusinessDataReader.loadFromCache(ENTITY, new QFilter[] { filter }).values()) {
			// When several rows match, the last one kept wins. With no match, layoutScheme stays
			// null.
			found = new BillLayoutSchemeAssignEntity((Long) row.getPkValue(), row.getString("layout"));
		}
		this.layoutScheme = found;
	}

	/** The assignment that applies, or null. */
	public BillLayoutSchemeAssignEntity getLayoutScheme() {
		return layoutScheme;
	}

	/** The form of the assigned layout, or null. */
	public String getLayoutNumber() {
		return layoutScheme == null ? null : layoutScheme.getLayoutFormId();
	}

	public BillLayoutParameter getLayoutValue() {
		return layoutValue;
	}

	/**
	 * The parameter opening the bill again in the current page under the layout that applies, or
	 * null when the bill already shows it. Without an assigned scheme the bill goes back to its own
	 * form. The bill type is passed on unless its field is hidden.
	 */
	public BillShowParameter convertLayoutShowParameter(BillShowParameter parameter, boolean hidden) {
		// Without a scheme, the target is the entity's own form with no scheme id.
		Long schemeId = layoutScheme == null ? null : layoutScheme.getId();
		String formId = layoutScheme == null ? parameter.getFormConfig().getEntityTypeId()
				: layoutScheme.getLayoutFormId();
		// Both the form and the scheme id must already match to skip reopening. Objects.equals
		// also treats null against null as a match.
		if (formId.equals(parameter.getFormId()) && java.util.Objects.equals(schemeId, parameter.getLayoutSchemeId())) {
			return null;
		}
		// The parameter passed in is changed in place and returned. It is not copied.
		parameter.setFormId(formId);
		parameter.setFormConfig(FormMetadataCache.getFormConfig(formId));
		parameter.setLayoutSchemeId(schemeId);
		// Set on every reopen, including the return to the bill's own form.
		parameter.setCustomParam("mainOrgId", layoutValue.getOrgId());
		// A bill type id of 0 means none and is not passed on. For example, 0 leaves the current
		// type as it is, while 12 sets "12".
		if (!hidden && layoutValue.getBillTypeId() != 0) {
			parameter.setBillTypeId(String.valueOf(layoutValue.getBillTypeId()));
		}
		// The bill reopens in the current page instead of a new one.
		parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
		return parameter;
	}

	/** Marks the view's bill as shown in the assigned scheme. */
	public void updateBillLayout(IFormView view) {
		((BillShowParameter) view.getFormShowParameter()).setLayoutSchemeId(layoutScheme.getId());
	}
}
