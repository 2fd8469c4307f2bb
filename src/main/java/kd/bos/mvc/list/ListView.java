package kd.bos.mvc.list;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.filter.FilterSchemeUIProxy;
import kd.bos.filter.SchemeCodeType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * The view of a list form (a ListShowParameter's), built as any form view from the list form's
 * metadata. A list of a bill creates the filter model of the bill's schemes; when the form holds a
 * filter grid, the filter schemes are handled through it (service FilterSchemeUIProxy) and listed
 * to the client when the data loads.
 */
public class ListView extends FormView {

	@Override
	public void initialize(FormShowParameter parameter) {
		super.initialize(parameter);
		String billFormId = ((ListShowParameter) parameter).getBillFormId();
		if (StringUtils.isBlank(billFormId)) {
			return;
		}
		IFilterModel filterModel = new FilterModel(EntityMetadataCache.getDataEntityType(billFormId), billFormId);
		addService(IFilterModel.class, filterModel);
		for (Control control : cacheControls.values()) {
			if (control instanceof FilterGrid) {
				addService(FilterSchemeUIProxy.class,
						new FilterSchemeUIProxy(this, filterModel, billFormId, control.getKey(), null, billFormId));
				return;
			}
		}
	}

	@Override
	public void loadData() {
		super.loadData();
		FilterSchemeUIProxy schemeProxy = getService(FilterSchemeUIProxy.class);
		if (schemeProxy != null) {
			IFilterModel filterModel = getService(IFilterModel.class);
			schemeProxy.loadSchemeList(filterModel.getSchemeList(), filterModel.getSharedSchemeList(), false,
					SchemeCodeType.Json);
		}
	}
}
