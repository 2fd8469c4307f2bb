package kd.bos.mvc.list;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.filter.FilterSchemeUIProxy;
import kd.bos.filter.SchemeCodeType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * The view of a list form (a ListShowParameter's), built as any form view from the list form's
 * metadata, with its model over the bill's entity unless the list form has an entity of its own. A
 * list of a bill creates the filter model of the bill's schemes; when the form holds a filter grid,
 * the filter schemes are handled through it (service FilterSchemeUIProxy), those of F7 lists when
 * the list is opened as an F7 list, and listed to the client when the data loads.
 */
public class ListView extends FormView {

	@Override
	public void initialize(FormShowParameter parameter) {
		// The base class fills cacheControls and builds the model, using the getEntityId override
		// below.
		super.initialize(parameter);
		String billFormId = ((ListShowParameter) parameter).getBillFormId();
		// A list without a bill form gets no filter model and no scheme proxy.
		if (StringUtils.isBlank(billFormId)) {
			return;
		}
		IFilterModel filterModel = new FilterModel(EntityMetadataCache.getDataEntityType(billFormId), billFormId);
		addService(IFilterModel.class, filterModel);
		for (Control control : cacheControls.values()) {
			// Only the first filter grid found handles the schemes.
			if (control instanceof FilterGrid) {
				FilterSchemeUIProxy schemeProxy = new FilterSchemeUIProxy(this, filterModel, billFormId, control.getKey(),
						null, billFormId);
				// lookUp is also what decides, in loadData, whether F7 schemes are listed.
				schemeProxy.setLookUp(((ListShowParameter) parameter).isLookUp());
				addService(FilterSchemeUIProxy.class, schemeProxy);
				return;
			}
		}
	}

	/**
	 * The list form's entity, or the bill's when the list form has none ("empty").
	 */
	@Override
	public String getEntityId() {
		String entityId = super.getEntityId();
		String billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
		// When the list form's entity is "empty", the base initialize builds the model over the
		// bill's entity.
		if ("empty".equalsIgnoreCase(entityId) && StringUtils.isNotBlank(billFormId)) {
			return FormMetadataCache.getFormConfig(billFormId).getEntityTypeId();
		}
		return entityId;
	}

	@Override
	public void loadData() {
		// Schemes are listed after the data is bound and the plugins' afterBindData has run.
		super.loadData();
		FilterSchemeUIProxy schemeProxy = getService(FilterSchemeUIProxy.class);
		if (schemeProxy != null) {
			IFilterModel filterModel = getService(IFilterModel.class);
			boolean lookUp = ((ListShowParameter) formShowParameter).isLookUp();
			schemeProxy.loadSchemeList(lookUp ? filterModel.getF7SchemeList() : filterModel.getSchemeList(),
					lookUp ? filterModel.getF7SharedSchemeList() : filterModel.getSharedSchemeList(), false,
					SchemeCodeType.Json);
		}
	}
}
