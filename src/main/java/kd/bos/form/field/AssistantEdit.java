package kd.bos.form.field;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;

/**
 * An assistant-data field control: a basedata picker over the lookup values of one assistant
 * type. The values offered are limited to those an org may use only where isFilterByOrg says so.
 */
public class AssistantEdit extends BasedataEdit {

	/**
	 * Sets the org whose values are offered, when the field filters by org.
	 */
	@Override
	protected void setParamUseOrgId(FormShowParameter parameter, IBasedataField basedataField) {
		// A field with no org field gets no use-org id from here.
		if (isFilterByOrg((AssistantProp) getProperty())) {
			super.setParamUseOrgId(parameter, basedataField);
		}
	}

	/**
	 * The list's filters, with the limit of the org set on the list (none for 0) to the values the
	 * assistant data server lets it use.
	 */
	@Override
	protected void addFilter(ListShowParameter listShowParameter) {
		super.addFilter(listShowParameter);
		long orgId = listShowParameter.getUseOrgId();
		// 0 means no org, and the list keeps only the filters of the base class.
		if (orgId != 0) {
			// The assistant type id is held as text; text that is not a number throws
			// NumberFormatException here.
			long asstTypeId = Long.parseLong(((AssistantProp) getProperty()).getAsstTypeId());
			// Added after the base filters, which stay in place.
			listShowParameter.getListFilterParameter().getQFilters().add(
					ServiceFactory.getService(IAssistantDataService.class).getAssistantDataFilter(asstTypeId, orgId));
		}
	}

	/**
	 * Whether the values offered are limited to an org's: only when the field names the org field
	 * it follows.
	 */
	protected boolean isFilterByOrg(AssistantProp asstProp) {
		return StringUtils.isNotBlank(asstProp.getOrgProp());
	}
}
