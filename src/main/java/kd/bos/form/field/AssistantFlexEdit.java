/*
 * Edits an assistant-data item that lives inside a flex field, so every read and write goes to the
 * flex model of the owning flex control rather than to the form model. The owning control's key is
 * this control's key with its first two characters dropped, cut at the first "__". Opening the F7
 * list stores a marker in a distributed cache. The list parameter is checked and then offered to
 * the flex control's before-F7 hook. The close callback clears the marker and writes the first
 * selected primary key. After each value change the flex model cache is refreshed and
 * splitSaveDelegate is called.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.IFieldFlexEdit;
import kd.bos.form.flex.IFlexEdit;
import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkPublic;

/**
 * 弹性域中辅助资料类型字段的控件，参考辅助资料控件的使用。
 *
 */
@SdkPublic
public class AssistantFlexEdit extends AssistantEdit implements IFieldFlexEdit {

	/**
	 * Used in both the cache region name and the per-flex-control cache key, so click and
	 * closedCallBack build the same region string.
	 */
	private static final String KEY_SUFFIX = "_isFlexEdit";

	private static final long DEFAULT_FUNC = 16;

	private static final long DEFAULT_ORG = 100000L;

	private List<Long> orgIds = new ArrayList<>();

	@Override
	public void setView(IFormView view) {
		super.setView(view);
	}


	@Override
	public void bindData(BindingContext bctx) {
		// The value is read before the prop check; when no property is bound, nothing is pushed to
		// the client.
		Object v = getBindingValue(bctx);
		if (prop == null) {
			return;
		}
		// On mobile, a flex field placed in an entry must be written as a grid cell at that
		// entry's current row; a header flex field and every non-mobile view get the value through
		// the field property "v".
		if (view instanceof IMobileView) {
			// For a key such as "xyflex1__item", substring(2) gives "flex1__item" and keys[0]
			// becomes "flex1", the key of the owning flex property.
			String[] keys = key.substring(2).split("__");
			FlexProp flexProp = (FlexProp) getModel().getProperty(keys[0]);
			if (flexProp.getParent() instanceof EntryType) {
				EntryGrid grid = (EntryGrid)view.getControl(flexProp.getParent().getName());
				int row = getModel().getEntryCurrentRowIndex(flexProp.getParent().getName());
				clientViewProxy.setEntryFieldValue(grid, getFieldKey(), row, v);
				return;
			}
			clientViewProxy.setFieldProperty(getKey(), "v", v);
		} else {
			clientViewProxy.setFieldProperty(getKey(), "v", v);
		}
	}

	@Override
	public void click() {
		String[] keys = key.substring(2).split("__");
		super.click();
		// After the base click runs, the value "1" is stored under the flex control key plus
		// suffix, in a region named from account id and page id; for account A and page P the
		// region is "A_P_isFlexEdit", and closedCallBack removes that region again.
		DistributeSessionlessCache cache =
				CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
				new DistributeCacheHAPolicy(true, true));
		String accountId = CacheKeyUtil.getAcctId();
		String region = String.format("%s_%s%s",  accountId, view.getPageId(), KEY_SUFFIX);
		cache.put(region, keys[0] + KEY_SUFFIX, "1");
	}

	@Override
	public IDataEntityProperty getProperty() {
		// Re-reads the property from the flex model on every call and stores it in prop, so prop
		// follows the flex model rather than the form model.
		prop = getFlexModel().getProperty(key);
		return prop;
	}

	public void setProperty(IDataEntityProperty prop) {
		this.prop = prop;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The region is removed before the result is inspected, so the marker from click is
		// cleared whether or not anything was selected.
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
				new DistributeCacheHAPolicy(true, true));
		String accountId = CacheKeyUtil.getAcctId();
		String region = String.format("%s_%s%s", accountId, view.getPageId(), KEY_SUFFIX);
		cache.remove(region);
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}
		ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
		//如果返回为空并且不是清空操作，就代表啥都没干，就直接不往下走了。
		if (rows == null || (rows.isEmpty() && !rows.isClearFlag())) {
			return;
		}
		// A result with the clear flag and no rows reaches modelSetValue with isAllowEmptyRow
		// true, which writes null.
		modelSetValue(rows, rows.isClearFlag());
	}

	@Override
	protected void modelSetValue(ListSelectedRowCollection rows, boolean isAllowEmptyRow) {
		IDataModel flexModel = getFlexModel();
		// An empty selection changes the value only when isAllowEmptyRow is set; otherwise the
		// current value is kept and nothing is saved.
		if (rows.isEmpty()) {
			if (isAllowEmptyRow) {
				flexModel.setValue(getKey(), null);
				flexModel.updateCache();
				splitSaveDelegate(view, key);
			}
			return;
		}
		// Only the first selected row counts: with selected primary keys 11 and 12, the field gets
		// 11.
		Object value = rows.get(0).getPrimaryKeyValue();
		flexModel.setValue(getKey(), value);
		// updateCache follows every setValue so the flex model's cache holds the new value before
		// splitSaveDelegate runs.
		flexModel.updateCache();
		splitSaveDelegate(view, key);
	}

	/**
	 * 根据编码设置字段的值。
	 *
	 * @param number 编码
	 */
	@Override
	public void setItemByNumber(String number) {
		setItemByNumber(number, 0);
	}

	/**
	 * 根据编码设置字段的值，并更新弹性域缓存。
	 *
	 * @param number 编码
	 * @param rowKey 行索引（未使用，始终设置第0行）
	 */
	@Override
	public void setItemByNumber(String number, int rowKey) {
		getFlexModel().setItemValueByNumber(getKey(), number, 0);
		getFlexModel().updateCache();
		splitSaveDelegate(view, key);
	}

	/**
	 * Sets the value by the id sent from the client and updates the flex model cache.
	 */
	@Override
	public void setItemByIdFromClient(List<Object> args) {
		// Acts only when the first argument is present and not blank; that argument is the primary
		// key, written to row 0 of the flex model under the full item key, followed by the same
		// cache refresh and save as an F7 pick.
		if (args != null && StringUtils.isNotBlank(args.get(0))) {
			Object pk = args.get(0);
			String[] keys = key.substring(2).split("__");
			IFlexEdit flexEdit = (IFlexEdit) view.getControl(keys[0]);
			IDataModel model = flexEdit.getFlexModel();
			model.setItemValueByID(key, pk, 0);
			model.updateCache();
			splitSaveDelegate(view, key);
		}
	}

	@Override
	protected IDataModel getDataModel() {
		return getFlexModel();
	}

	@Override
	protected Object getPkId(int rowIndex) {
		// rowIndex is not consulted; the value always comes from the flex model under this item's
		// key, and null is returned when the item is empty.
		String[] keys = key.substring(2).split("__");
		IFlexEdit flexEdit = (IFlexEdit) view.getControl(keys[0]);
		Object obj = flexEdit.getFlexModel().getValue(key);
		if (obj == null) {
			return null;
		}
		return ((DynamicObject) obj).getPkValue();
	}

	@Override
	protected ListShowParameter createAndSetListShowParameter(String sourceMethod) {
		// Fails before any parameter is built when the base entity has no F7 list form configured.
		if (FormMetadataCache.getListFormConfig(getBaseEntityId()) == null) {
			throw new KDBizException(ResManager.loadKDString("当前基础资料未设计F7列表。", "AssistantFlexEdit_0", "bos-form-metadata", new Object[0]));
		}
		ListShowParameter para = super.createAndSetListShowParameter(sourceMethod);
		String[] keys = key.substring(2).split("__");
		FlexEdit flexEdit = (FlexEdit) view.getControl(keys[0]);
		// Row index -1 and the current flex value are handed to the flex control's before-F7 hook,
		// which may change the parameter or cancel; a cancel makes this method return null.
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, -1, getFlexModel().getValue(key));
		e.setFormShowParameter(para);
		flexEdit.getFlexBasedataService().beforeFlexItemF7(e);
		if (e.isCancel()) {
			return null;
		}
		return para;
	}

	/**
	 * 主实体未设置主组织时不按组织过滤，其余情况按组织过滤。
	 *
	 * @param asstProp
	 * @return boolean
	 */
	@Override
	protected boolean isFilterByOrg(AssistantProp asstProp) {
		IDataEntityType dt = getModel().getDataEntityType();
		if (dt instanceof MainEntityType && ((MainEntityType) dt).getMainOrg() == null) {
			return false;
		}
		return true;
	}

	private IDataModel getFlexModel() {
		// Every flex-model access goes through here, so the view must hold a control under keys[0]
		// that implements IFlexEdit.
		String[] keys = key.substring(2).split("__");
		IFlexEdit flexEdit = (IFlexEdit) view.getControl(keys[0]);
		return flexEdit.getFlexModel();
	}

	 /**
     * 获取OrgID集合
     *
     * @return orgIds 返回结果
     */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    /***
     * 设置OrgID集合
     * @param orgIds
     */
    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

	@Override
	protected void lookUpListInvoke(Map<String, Object> data) {
		// When splitDelegate handles the call, it supplies the flex control and a row; the row is
		// stored under "r" and the lookup values go to that flex control's entry control. When it
		// returns false, the base implementation runs instead.
		BiConsumer<FlexEdit, Integer> handle = (flexEdit, row) -> {
			data.put("r", row);
			clientViewProxy.invokeControlMethod(flexEdit.getEntryControlKey(), "setLookUpListValue", data);
		};
		if (splitDelegate(view, key, handle)) {
			return;
		}
		super.lookUpListInvoke(data);
	}

}
