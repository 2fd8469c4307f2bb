package kd.bos.entity.property.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.ErrorLevel;

/**
 * Moves a bill to another main organization: sets the organization, then clears the header
 * basedata values limited by that organization field whose record belongs to another
 * organization, reporting each as a warning.
 */
public class MainOrgExchanger {
	private final IDataModel model;
	private final MainOrgProp mainOrgProp;
	private OperationResult exchangeResult;

	public MainOrgExchanger(IDataModel model, MainOrgProp mainOrgProp) {
		this.model = model;
		this.mainOrgProp = mainOrgProp;
	}

	public void exchangeMainOrg(long orgId) {
		// Set before the clearing loop; the loop compares records against orgId itself, not
		// against the model's value.
		model.setValue(mainOrgProp.getName(), orgId);
		// A fresh result on each call; success turns false as soon as any value is cleared.
		exchangeResult = new OperationResult();
		exchangeResult.setSuccess(true);
		for (IDataEntityProperty prop : model.getDataEntityType().getFields().values()) {
			// Only basedata fields whose organization field is this main organization field are
			// checked.
			if (!(prop instanceof BasedataProp) || !mainOrgProp.getName().equals(((BasedataProp) prop).getOrgProp())) {
				continue;
			}
			DynamicObject record = (DynamicObject) model.getValue(prop.getName());
			// A record whose type names no main organization leaves org null, so its value is
			// kept.
			String recordOrg = record == null ? null : ((MainEntityType) record.getDataEntityType()).getMainOrg();
			Object org = recordOrg == null ? null : record.get(recordOrg);
			// Values whose organization is missing or is not a DynamicObject are kept.
			if (org instanceof DynamicObject && !Long.valueOf(orgId).equals(((DynamicObject) org).getPkValue())) {
				model.setValue(prop.getName(), null);
				// A warning still marks the whole exchange as not successful.
				exchangeResult.setSuccess(false);
				exchangeResult.getAllErrorInfo().add(new OperateErrorInfo("", ErrorLevel.Warning, String.format(
						ResManager.loadKDString("%s不属于新组织，已清除。", "MainOrgExchanger_0", "bos-entity-core"),
						prop.getDisplayName())));
			}
		}
	}

	/** The result of the last exchange, or null before one. */
	public OperationResult getExchangeResult() {
		return exchangeResult;
	}
}
