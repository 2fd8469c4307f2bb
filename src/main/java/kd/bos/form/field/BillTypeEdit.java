/*
 * Implements the bill type field: the picker only lists bill types whose billformid equals the
 * current view's entity id, and clicking is allowed only while the bill is being added. When the
 * client picks a different type, prompt stores the client arguments in the page cache and asks for
 * confirmation; confirmCallBack later reads them back, so prompt must run first. On Yes it either
 * reopens the page in the form tied to that bill type or swaps the layout scheme before setting
 * the value; on Cancel it restores the old value on the client. bindData may redirect to the bill
 * type's form on load or copy carried values from the "dataEntity" custom parameter.
 */
package kd.bos.form.field;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BillLayoutScheme;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 单据类型字段mf对应的页面表达
 *
 */
@KSObject
@SdkPublic
public class BillTypeEdit extends BasedataEdit implements IConfirmCallBack {

    /**
     * Written to only when LayoutControlInfo.isOutLog() is on, at error level, to trace layout
     * switching.
     */
    private static final Log log = LogFactory.getLog(BillTypeEdit.class);

    /**
     * Resource project name passed to ResManager.loadKDString for both message texts.
     */
    private static final String BOS_FORM_METADATA = "bos-form-metadata";

    @Override
    public void click() {
        // Computing the status also updates the view's bill status as a side effect.
        BillOperationStatus billStatus = getCurrentBillOperationStatus();
        if (billStatus == BillOperationStatus.ADDNEW) {
            super.click();
        } else {
            // A Yes/No box with no callback listener, so either answer only closes it and the
            // value stays unchanged.
            getView().showConfirm(
                    ResManager.loadKDString("非新增状态，无法修改单据类型", "BillTypeEdit_0", BOS_FORM_METADATA, new Object[0]),
                    MessageBoxOptions.YesNo);
        }
    }

    /**
     * Sets a list filter parameter holding just the billformid filter, so the picker lists only
     * bill types of the current entity.
     */
    protected ListShowParameter createShowListForm(BasedataProp baseDataProp) {
        ListShowParameter para = super.createShowListForm(baseDataProp);

        String billFormId = getView().getEntityId();
        QFilter billFormFilter = new QFilter("billformid", "=", billFormId);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(billFormFilter);
        ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
        para.setListFilterParameter(listFilterParameter);
        return para;
    }

    @SuppressWarnings({"removal", "deprecation"})
    private BillOperationStatus getCurrentBillOperationStatus() {
        BillOperationStatus status = BillOperationStatus.ADDNEW;
        IDataEntityProperty property = getModel().getProperty("billstatus");
        if (property != null) {
            if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
            } else {
                String value = ((String) getModel().getValue("billstatus"));
                if ("A".equals(value)) {
                    // The from-database flag separates a saved draft (EDIT) from a bill not yet
                    // saved (ADDNEW).
                    boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
                    } else {
                        ((IBillView) getView()).setBillStatus(BillOperationStatus.ADDNEW);
                    }
                } else if ("B".equals(value)) {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.SUBMIT);
                } else if ("C".equals(value)) {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.AUDIT);
                }
            }
            status = ((IBillView) getView()).getBillStatus();
        }
        return status;
    }

    @Override
    protected List<QFilter> getOtherFilters() {
        // Appends to the list returned by super, so that list must be modifiable; the same
        // billformid rule as the picker applies here.
        List<QFilter> qFilters = super.getOtherFilters();
        String billFormId = getView().getEntityId();
        QFilter billFormFilter = new QFilter("billformid", "=", billFormId);
        qFilters.add(billFormFilter);
        return qFilters;
    }

    /**
     * 客户端设置基础资料值
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setItemByIdFromClient(List<Object> args) {
        // Element 0 holds the picked bill type id; a null id is ignored without any refresh.
        Object newValue = args.get(0);
        if (newValue == null) {
            return;
        }

        IDataModel model = getView().getModel();
        DynamicObject oldValue = (DynamicObject) model.getValue(getFieldKey());
        String oldId = oldValue != null ? oldValue.getPkValue().toString() : null;
        String newId = newValue.toString();

        // A blank id only refreshes the view; the stored value is not cleared here.
        if (StringUtils.isBlank(newId)) {// 清除为空
            getView().updateView();
            return;
        }

        // Compares string forms case-insensitively, e.g. old pk 100 and new "100" return early
        // with no prompt.
        if (newId.equalsIgnoreCase(oldId)) {// 未切换
            return;
        }

        // 切换单据类型
        prompt(args);
    }

    private void prompt(List<Object> args) {
        // The page cache carries the arguments to confirmCallBack, which runs when the user
        // answers.
        IPageCache pageCache = getView().getService(IPageCache.class);
        try {
            String billTypeClientArgs = JSONUtils.toString(args);

            // The key "billTypeClientArgs" must match the one read in confirmCallBack.
            pageCache.put("billTypeClientArgs", billTypeClientArgs);

        } catch (IOException e) {

            Map<String, Object> tags = new HashMap<>(1);
            tags.put("args", args);
            // Reports the failure with the arguments as a tag before the KDException below.
            EntityTracer.throwException("BillTypeEdit", "prompt", null, e, tags);

            throw new KDException(e, BosErrorCode.jSONParsing, "BillTypeEdit setItemByIdFromClient args error.");
        }

        // The callback id "switchbilltype" is the one confirmCallBack checks; other ids are
        // ignored there.
        getView().showConfirm(
                ResManager.loadKDString("单据类型切换，将清除单据信息，是否确认切换？", "BillTypeEdit_1", BOS_FORM_METADATA, new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchbilltype", this));
    }

    /**
     * 处理回调
     */
    @SuppressWarnings("deprecation")
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only this field's switch confirmation is handled here.
        if ("switchbilltype".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // Clears the cached page id on bill show parameters before the page is reopened or
                // relaid.
                if (getView().getFormShowParameter() instanceof BillShowParameter) {
                    ((BillShowParameter) getView().getFormShowParameter()).setCachePageId(null);
                }

                IPageCache pageCache = getView().getService(IPageCache.class);
                String billTypeClientArgs = pageCache.get("billTypeClientArgs");
                try {

                    @SuppressWarnings("unchecked")
                    List<Object> args = JSONUtils.cast(billTypeClientArgs, ArrayList.class);

                    // The id may be a String, which is parsed, or otherwise is cast to Long.
                    Object pkId = args.get(0);
                    if (LayoutControlInfo.isBillTypeLayout()) {
                        String formId = ORMUtil.getFormIdByBillTypeId(
                                pkId instanceof String ? Long.parseLong((String) pkId) : (Long) pkId);

                        // If the bill type maps to the form already shown, only the value is set.
                        // Otherwise the page is reopened in the bill type's form, and no value is
                        // set here.
                        if (StringUtils.equals(formId, getView().getFormShowParameter().getFormId())) {

                            super.setItemByIdFromClient(args);
                            return;
                        }

                        this.showLayoutForm(formId, pkId);
                        return;
                    } else {
                        // True means a new form with the converted layout was opened, so nothing
                        // more is done on this page.
                        if (this.showExchangeLayout(pkId)) {// 是否切换了
                            return;
                        }

                        // The layout is updated before the value is set, so the value lands on the
                        // new layout.
                        this.updateBillLayout(pkId);

                        super.setItemByIdFromClient(args);
                    }

                } catch (IOException e) {
                    Map<String, Object> tags = new HashMap<>(1);
                    tags.put("billTypeClientArgs", billTypeClientArgs);
                    EntityTracer.throwException("BillTypeEdit", "confirmCallBack", null, e, tags);

                    throw new KDException(e, BosErrorCode.jSONParsing, "BillTypeEdit setItemByIdFromClient args error.");
                }

            } else if (event.getResult() == MessageBoxResult.Cancel) {
                // 恢复界面单据类型值
                Object v = this.getBindingBasedataValue(getModel().getValue(getFieldKey()));
                // Pushes the model's current value back to the client's "v" property so the picker
                // shows the old type again.
                clientViewProxy.setFieldProperty(this.getKey(), "v", v);
            }
        }
    }

    public void bindData(BindingContext bctx) {
        // Runs the base binding first, then checks the bound value.
        super.bindData(bctx);

        DynamicObject val = (DynamicObject) getProperty().getValue(bctx.getDataEntity());
        // With no bill type chosen, carried values from "dataEntity" are applied and no redirect
        // happens.
        if (val == null || val.getPkValue() == null) {
            Map<String, Object> dataEntity = getView().getFormShowParameter()
                    .getCustomParam("dataEntity");
            if (dataEntity != null) {
                setCarryValue(dataEntity);
            }
            return;
        }

        // The pk is cast to Long, so the bill type pk must be stored as a Long.
        Long pk = (Long) val.getPkValue();
        String formId = ORMUtil.getFormIdByBillTypeId(pk);

        // No redirect when the current form already belongs to the bill type, is a mobile form (id
        // ending "_mob"), or has layout schemes disabled; carried values are still applied.
        if (formId.equals(getView().getFormShowParameter().getFormId())
                || getView().getFormShowParameter().getFormId().endsWith("_mob")
                || isDisableLayoutScheme(getView().getFormShowParameter())) {
            Map<String, Object> dataEntity = getView().getFormShowParameter()
                    .getCustomParam("dataEntity");
            if (dataEntity != null) {
                setCarryValue(dataEntity);
            }

            return;
        }

        // Outside bill-type layout mode nothing more happens, and carried values are not applied
        // on this path.
        if (LayoutControlInfo.isBillTypeLayout()) {
            showLayoutForm(formId, pk);
        }
    }

    private void setCarryValue(Map<String, Object> dataEntity) {
        // The entity whose head fields drive the copy comes from the "entityId" custom parameter.
        String entityId = getView().getFormShowParameter().getCustomParam("entityId");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        DynamicProperty property = null;

        IDataModel model = getModel();

        Map<String, IDataEntityProperty> headFields = entityType.getFields();
        for (Map.Entry<String, IDataEntityProperty> item : headFields.entrySet()) {
            property = (DynamicProperty) item.getValue();
            // Only field-handle properties with a non-null entry in the map are copied, keyed by
            // property name.
            if (!(property instanceof IFieldHandle)) {
                continue;
            }

            Object val = dataEntity.get(property.getName());
            if (val == null) {
                continue;
            }

            if (property instanceof FieldProp) {
                model.setValue(property.getName(), val);
            } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                // Basedata values are set by id with row index -1; other field-handle kinds are
                // skipped.
                model.setItemValueByID(property.getName(), val, -1);
            }

        }
    }

    /**
     * 切换布局
     *
     * @param billTypePkId 单据类型id
     */
    private boolean showExchangeLayout(Object billTypePkId) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Returns true only when a converted show parameter exists and is shown.
        if (!(formShowParameter instanceof BillShowParameter)) {// 非单据不需要处理
            return false;
        }

        BillLayoutScheme bls = getLayoutScheme(billTypePkId);

        // A null result makes the method return false, so the caller updates the layout in place
        // instead.
        BillShowParameter billShowParameter = bls.convertLayoutShowParameter((BillShowParameter) formShowParameter,
                false);

        if (LayoutControlInfo.isOutLog()) {
            Long schemeId = null;
            if (bls != null) {
                BillLayoutSchemeAssignEntity blsa = bls.getLayoutScheme();
                if (blsa != null) {
                    schemeId = bls.getLayoutScheme().getId();
                }
            }
            log.error(String.format(
                    "layoutlog - BillTypeEdit.showExchangeLayout billShowParameter:%s, schemeid:%s, layoutnumber:%s, orgid:%s, billtype:%s",
                    billShowParameter != null, schemeId, bls.getLayoutNumber(), bls.getLayoutValue().getOrgId(),
                    bls.getLayoutValue().getBillTypeId()));
        }

        if (billShowParameter != null) {
            Object pkId = billShowParameter.getPkId();
            // When the converted parameter is for a new bill, its pk is cleared so the form opens
            // as new instead of loading a record.
            if (pkId != null && billShowParameter.getBillStatus() == BillOperationStatus.ADDNEW) {
                billShowParameter.setPkId(null);
            }

            getView().showForm(billShowParameter);
            return true;
        }

        return false;
    }

    /**
     * 交换布局
     *
     * @param pkId 单据类型id
     */
    private void updateBillLayout(Object pkId) {
        // Applies only to bill show parameters.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (!(formShowParameter instanceof BillShowParameter)) {// 非单据不需要处理
            return;
        }

        BillLayoutScheme bls = getLayoutScheme(pkId);
        BillLayoutSchemeAssignEntity blsa = bls.getLayoutScheme();

        // Without an assigned scheme the current layout is kept.
        if (blsa != null) {
            bls.updateBillLayout(getView());

            if (LayoutControlInfo.isOutLog()) {
                log.error(String.format(
                        "layoutlog - BillTypeEdit.updateBillLayout  schemeid:%s, layoutnumber:%s, orgid:%s, billtype:%s",
                        bls.getLayoutScheme().getId(), bls.getLayoutNumber(), bls.getLayoutValue().getOrgId(),
                        bls.getLayoutValue().getBillTypeId()));
            }
        }
    }

    /**
     * 计算单据布局方案
     */
    private BillLayoutScheme getLayoutScheme(Object billTypePkId) {
        // The cast relies on callers having checked for BillShowParameter first, as both callers
        // do.
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();

        BillLayoutParameter blp = new BillLayoutParameter();

        Long newOrgValue = ((IBillModel) getModel()).getMainOrgId();
        // Org id falls back to 0 when the model has no main org.
        long orgId = 0;
        if (newOrgValue != null) {
            orgId = newOrgValue.longValue();
        }
        blp.setOrgId(orgId);

        long billTypeId = 0;
        // A blank or unparsable id gives 0, e.g. "abc" yields 0 and "123" yields 123.
        if (StringUtils.isNotBlank(billTypePkId)) {
            try {
                billTypeId = Long.parseLong(billTypePkId.toString());
            } catch (Exception e) {
                billTypeId = 0;
            }
        }

        blp.setBillTypeId(billTypeId);

        return new BillLayoutScheme((IBillModel) getModel(), billShowParameter, blp);
    }

    /**
     * 通过单据类型获取的 formid 需要的布局不一致，打开单据布局模式调用的界面处理
     */
    private void showLayoutForm(String formId, Object billTypePkId) {
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();

        // Plugins are read before the form config is replaced, so the dynamic ones can be re-added
        // to the new form.
        List<Plugin> plugins = billShowParameter.getFormConfig().getPlugins();
        billShowParameter.setFormId(formId);
        billShowParameter.setBillTypeId(String.valueOf(billTypePkId));
        // Opens the new form in the current page instead of a new tab or window.
        billShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        // Passes the current main org so the reopened form can keep it.
        billShowParameter.setCustomParam("mainOrgId", getMainOrgId());
        billShowParameter.setFormConfig(FormMetadataCache.getFormConfig(formId));
        for (Plugin plugin : plugins) {
            if (plugin.isDynamicPlugin()) {
                billShowParameter.addCustPlugin(plugin.getClassName());
            }
        }

        // Tags the open so the new form can tell it was reached through a bill type switch.
        billShowParameter.getCustomParams().put("bos_call_source_type", "billType_showLayoutForm");

        getView().showForm(billShowParameter);
    }

    private Long getMainOrgId() {
        // Returns null when the entity has no main org property or the field is empty.
        MainOrgProp mainOrgProperty = ((BillEntityType) getModel().getDataEntityType()).getMainOrgProperty();
        if (mainOrgProperty == null) {
            return null;
        }

        DynamicObject mainOrg = (DynamicObject) getModel().getValue(mainOrgProperty.getName());
        return mainOrg == null ? null : (Long) mainOrg.getPkValue();
    }

    private boolean isDisableLayoutScheme(FormShowParameter formShowParameter) {
        // The type test is on the view's show parameter but the cast is on the argument; the only
        // caller passes that same object.
        if ((getView().getFormShowParameter() instanceof BillShowParameter)
                && ((BillShowParameter) formShowParameter).isDisableLayoutScheme()) {
            return true;
        }

        return false;
    }
}
