/*
 * Edits a base-data item inside a flex field, sending every read and write to the flex model of
 * the owning flex control. That control's key is this control's key with the first two characters
 * dropped, cut at the first "__". Opening the F7 list stores a marker in a distributed cache. The
 * list parameter is checked, offered to the flex control's before-F7 hook, and narrowed by an
 * optional JSON value condition. The close callback clears the marker. It then either releases the
 * flex control through splitDelegate when nothing was chosen, or writes the first selected key and
 * shows frequent items. Each value write refreshes the flex model cache and calls
 * splitSaveDelegate.
 */
package kd.bos.form.field;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.BasedataProp;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 弹性域中基础资料类型字段的编辑，参考基础资料编辑的使用。
 *
 */
@SdkPublic
public class BasedataFlexEdit extends BasedataEdit implements IFieldFlexEdit {
    private static Log log = LogFactory.getLog(BasedataFlexEdit.class);

    /**
     * JSON text of a FlexBDValueCondition; while it is blank, no extra filter is added to the F7
     * list.
     */
    private String basedataValueCondition;

    private static final String BOS_FORM_METADATA = "bos-form-metadata";

    @SimplePropertyAttribute
    public String getBasedataValueCondition() {
        return this.basedataValueCondition;
    }

    public void setBasedataValueCondition(String propertyValueCondition) {
        this.basedataValueCondition = propertyValueCondition;
    }

    /**
     * 获取显示字段属性。
     *
     * @return 字段属性
     */
    @Override
    @SimplePropertyAttribute
    public String getDisplayProp() {
        // Needs prop to hold a BasedataProp; getProperty refreshes prop from the flex model.
        return ((BasedataProp) prop).getDisplayProp();
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
    }



    @Override
    public void bindData(BindingContext bctx) {
        Object v = getBindingValue(bctx);
        if (prop == null) {
            return;
        }
        // On mobile, a flex field inside an entry is written as a grid cell at that entry's
        // current row; a header flex field and every non-mobile view get the value through the
        // field property "v".
        if (view instanceof IMobileView) {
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
    protected ListShowParameter createAndSetListShowParameter(String sourceMethod) {
        // Fails early when the base entity has no F7 list form configured.
        if (FormMetadataCache.getListFormConfig(getBaseEntityId()) == null) {
            throw new KDBizException(ResManager.loadKDString("当前基础资料未设计F7列表。", "BasedataFlexEdit_0", "bos-form-metadata", new Object[0]));
        }
        ListShowParameter para = super.createAndSetListShowParameter(sourceMethod);
        String[] keys = key.substring(2).split("__");
        FlexEdit flexEdit = (FlexEdit) view.getControl(keys[0]);
        // Row -1 and the current flex value go to the flex control's before-F7 hook, which may
        // change the parameter or cancel; a cancel returns null before any value condition is
        // applied.
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, -1, getFlexModel().getValue(key));
        e.setFormShowParameter(para);
        flexEdit.getFlexBasedataService().beforeFlexItemF7(e);
        if (e.isCancel()) {
            return null;
        }
        //设置了基础资料取值条件时，追加为F7列表的过滤条件
        if (StringUtils.isNotBlank(basedataValueCondition)) {
            // The JSON is deserialized on every call. Its filter condition is built against the
            // main entity type, and the resulting QFilter, when not null, is added beside the
            // list's existing QFilters rather than replacing them.
            FlexBDValueCondition valueCondition =
                SerializationUtils.fromJsonString(basedataValueCondition, FlexBDValueCondition.class);
            FilterCondition fc = valueCondition.getFilterCondition();
            if (fc != null) {
                FilterBuilder filterBuilder = new FilterBuilder(getMainEntityType(), fc, true);
                filterBuilder.buildFilter(true);
                if (filterBuilder.getQFilter() != null) {
                    para.getListFilterParameter().getQFilters().add(filterBuilder.getQFilter());
                }
            }
        }
        return para;
    }

    @Override
    public void click() {
        // Builds the same region as closedCallBack: for account A, page P and flex control key
        // flex1, the region is "A_P_isFlexEdit" and the key is "flex1_isFlexEdit".
        String[] keys = key.substring(2).split("__");
        super.click();
        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
                new DistributeCacheHAPolicy(true, true));
        String accountId = CacheKeyUtil.getAcctId();
        String region = String.format("%s_%s_isFlexEdit", accountId, view.getPageId());
        cache.put(region, keys[0] + "_isFlexEdit", "1");
    }

    @Override
    public IDataEntityProperty getProperty() {
        // Re-reads the property from the flex model on every call and stores it in prop, which
        // getDisplayProp and bindData then use.
        prop = getFlexModel().getProperty(key);
        return prop;
    }

    public void setProperty(IDataEntityProperty prop) {
        this.prop = prop;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Removing the region first clears the marker from click on every close, including
        // cancelled and empty ones.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
            new DistributeCacheHAPolicy(true, true));
        String accountId = CacheKeyUtil.getAcctId();
        String region = String.format("%s_%s_isFlexEdit", accountId, view.getPageId());
        cache.remove(region);

            // When no row collection comes back, the flex control is released through
            // splitDelegate before returning; the boolean result of splitDelegate is not used
            // here.
            if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
                splitDelegate(view, key, (flexEdit, row) -> flexEdit.release());
                return;
            }
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            //如果返回为空并且不是清空操作，就代表啥都没干，就直接不往下走了。
            if (rows == null || (rows.isEmpty() && !rows.isClearFlag())) {
                splitDelegate(view, key, (flexEdit, row) -> flexEdit.release());
                return;
            }

            // The value is written first, and only then does showFrequent receive the same rows.
            modelSetValue(rows, rows.isClearFlag());
            showFrequent(rows);

    }

    @Override
    protected void modelSetValue(ListSelectedRowCollection rows, boolean isAllowEmptyRow) {
        IDataModel flexModel = getFlexModel();
        // Empty rows change the value only when isAllowEmptyRow is set; otherwise nothing is
        // written or saved.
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
        // Passes row 0 to the two-argument overload inherited from BasedataEdit.
        setItemByNumber(number, 0);
    }

    @Override
    protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
        // The base call writes through getDataModel, which here is the flex model; the cache
        // refresh and splitSaveDelegate then follow, as in modelSetValue.
        super.setItemValueByID(pk, index, baseQFilters);
        getDataModel().updateCache();
        splitSaveDelegate(view, key);
    }

    @Override
    protected void setItemValueByNumber(String number, int rowKey, List<QFilter> baseQFilters) {
        // Same follow-up as setItemValueByID: refresh the flex model cache, then call
        // splitSaveDelegate.
        super.setItemValueByNumber(number, rowKey, baseQFilters);
        getDataModel().updateCache();
        splitSaveDelegate(view, key);
    }

    @Override
    protected IDataModel getDataModel() {
        // Inherited code that asks getDataModel gets the flex model, not the form model.
        return getFlexModel();
    }

    @Override
    protected Object getPkId(int rowIndex){
        // rowIndex is not consulted; the single flex value under this key is read, and null is
        // returned when it is empty.
        Object obj = getFlexModel().getValue(key);
        if (obj == null) {
            return null;
        }
        return ((DynamicObject) obj).getPkValue();
    }

    private IDataModel getFlexModel() {
        // Every flex-model access goes through here, so the view must hold a control under keys[0]
        // that implements IFlexEdit.
        String[] keys = key.substring(2).split("__");
        IFlexEdit flexEdit = (IFlexEdit) view.getControl(keys[0]);
        return flexEdit.getFlexModel();
    }


    @Override
    protected void lookUpListInvoke(Map<String, Object> data) {
        // When splitDelegate handles the call, the supplied row is stored under "r" and the lookup
        // values go to the flex control's entry control. When it returns false, the base
        // implementation runs instead.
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
