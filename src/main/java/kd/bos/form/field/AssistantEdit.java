package kd.bos.form.field;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.FormShowParameter;

/**
 * An assistant-data field control: a basedata picker over the lookup values of one assistant
 * type. The values offered are limited to an org's only where isFilterByOrg says so.
 */
public class AssistantEdit extends BasedataEdit {

	/**
	 * Sets the org whose values are offered, when the field filters by org.
	 */
	@Override
	protected void setParamUseOrgId(FormShowParameter parameter, IBasedataField basedataField) {
		if (isFilterByOrg((AssistantProp) getProperty())) {
			super.setParamUseOrgId(parameter, basedataField);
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
