package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.flex.FlexFormMetaUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;

/**
 * The model of a flex field's panel: its data is handed out only with every must-input member filled, and an
 * assistant-data member set by number or id takes only the values the bill's main organization may use.
 */
public class FlexDataModel extends FormDataModel {
	private final IDataModel billModel;

	public FlexDataModel(MainEntityType flexType, IPageCache pageCache, IDataModel billModel) {
		super(flexType, pageCache);
		this.billModel = billModel;
	}

	/**
	 * Throws a KDBizException naming the first must-input member left empty.
	 */
	@Override
	public DynamicObject getDataEntity() {
		DynamicObject data = super.getDataEntity();
		// Checked on each read of the data, in property order, so the first empty member is the
		// one named.
		for (IDataEntityProperty prop : getDataEntityType().getProperties()) {
			if (FlexFormMetaUtils.isMustInput(prop) && ObjectUtils.isEmpty(prop.getValue(data))) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("“%s”必须录入。", "FlexDataModel_0", "bos-mvc-form"), prop.getDisplayName()));
			}
		}
		return data;
	}

	@Override
	public void setItemValueByNumber(String key, String number, int rowIndex, List<QFilter> filters) {
		super.setItemValueByNumber(key, number, rowIndex, withOrgLimit(key, filters));
	}

	@Override
	public void setItemValueByID(String key, Object pk, int rowIndex, List<QFilter> filters) {
		super.setItemValueByID(key, pk, rowIndex, withOrgLimit(key, filters));
	}

	/** The filters, and for an assistant-data member on a bill with a main organization, that org's limit. */
	private List<QFilter> withOrgLimit(String key, List<QFilter> filters) {
		IDataEntityProperty prop = getProperty(key);
		// Only a bill model has a main organization; any other model leaves the filters as they
		// are.
		Long orgId = billModel instanceof IBillModel ? ((IBillModel) billModel).getMainOrgId() : null;
		// A zero organization id counts as no organization.
		if (!(prop instanceof AssistantProp) || orgId == null || orgId == 0) {
			return filters;
		}
		// A new list, so the caller's filters stay unchanged.
		List<QFilter> limited = new ArrayList<>(filters);
		// The assistant type id is held as text and parsed to a long; an id that is not a number
		// throws NumberFormatException.
		limited.add(ServiceFactory.getService(IAssistantDataService.class)
				.getAssistantDataFilter(Long.parseLong(((AssistantProp) prop).getAsstTypeId()), orgId));
		return limited;
	}
}
