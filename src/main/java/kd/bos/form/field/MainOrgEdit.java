/*
 * Handles edits to a bill's main organization field and decides what a change of organization does
 * to the bill. A new organization arrives by id from the client, by number, from a list selection
 * callback or from a mobile selection, and each path first checks that the value really changed.
 * On non-mobile views the choice is confirmed through a dialog; the field name and new id are
 * parked in the page cache so confirmCallBack can pick them up. A confirmed change then does one
 * of three things: opens a different layout, rebuilds the bill as new data, or swaps the
 * organization in place while registered listeners are notified before and after.
 */
package kd.bos.form.field;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.BillLayoutScheme;
import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.org.MainOrgExchanger;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.BeforeChangeMainOrgEventArgs;
import kd.bos.form.field.events.MainOrgChangeListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.param.ParameterReader;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * Field editor that also acts as the confirm-dialog callback, so prompt passes this object to each
 * ConfirmCallBackListener it builds.
 */
@KSObject
@SdkPublic
public class MainOrgEdit extends OrgEdit implements IConfirmCallBack {
    /**
     * Callback ids that tell confirmCallBack which dialog was answered: clear the bill, switch in
     * place, or change layout.
     */
    private static final String EXCHANGE_ORG_CLEAR = "exchange_org_clear";
    private static final String EXCHANGE_ORG_AUTO_SWITCH = "exchange_org_auto_switch";
    private static final String EXCHANGE_LAYOUT = "exchange_layout";
    private static final String BOS_FORM_METADATA = "bos-form-metadata";
    /**
     * Page cache and model context keys that carry the pending organization id and the field name
     * between prompt, confirmCallBack and the clear-bill routines.
     */
    private static final String NEW_ORG_VALUE = "newOrgValue";
    private static final String IS_CHANGING_MAIN_ORG = "isChangingMainOrg";
    private static final String MAIN_ORG_PRO_NAME = "mainOrgProName";
    private static final String SPAN_TYPE_PLUGIN = "plugin";
    /**
     * Page cache key prefix; the view's page id is appended, so each page clears only its own
     * entry.
     */
    private static final String TAMP_ATT_CACHE = "TampAttCache";
    /**
     * Listeners notified around an in-place organization switch; addMainOrgChangeListener keeps
     * duplicates out, and listeners run in the order they were added.
     */
    List<MainOrgChangeListener> orgChangeListeners = new ArrayList(1);

    public MainOrgProp getMainOrgProp() {
        return (MainOrgProp)this.getProperty();
    }

    /**
     * The first argument is the new organization id; blank or missing input is ignored without
     * refreshing the field.
     */
    public void setItemByIdFromClient(List<Object> args) {
        if (args != null && !args.isEmpty()) {
            Object newValue = args.get(0);
            if (StringUtils.isBlank(newValue)) {
                return;
            }

            // The raw client value is converted to the property's key type first so that isChange
            // compares like types; without it, a numeric key and its string form would always look
            // different.
            newValue = this.getMainOrgProp().convertPKValueType(this.getMainOrgProp().getComplexType(), newValue);
            String mainOrgProName = this.getProperty().getName();
            Object oldValue = this.getView().getModel().getValue(mainOrgProName);
            boolean isChange = this.isChange(newValue, oldValue);
            if (!isChange) {
                return;
            }

            // Desktop views ask for confirmation first; mobile views act at once, clearing the
            // bill or switching in place as the bill parameter says.
            if (!(this.getView() instanceof IMobileView)) {
                this.prompt(String.valueOf(newValue));
            } else if (this.isExchangeOrgClearBill()) {
                this.clearBill(this.getView(), mainOrgProName, newValue.toString());
            } else {
                this.exchangeMainOrg(this.getView(), mainOrgProName, newValue.toString());
            }

        }
    }

    public void setItemByNumber(String number) {
        this.setItemByNumber(number, -1);
    }

    /**
     * Resolves a typed organization number; rowkey is not used by this method.
     */
    public void setItemByNumber(String number, int rowkey) {
        IDataModel model = this.getView().getModel();
        MainOrgProp mainOrgProperty = (MainOrgProp)model.getProperty(this.getFieldKey());
        // A blank number is refused because the main organization may not be emptied; the field is
        // redrawn so the client shows the old value again.
        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不允许清空。", "MainOrgEdit_0", "bos-form-metadata", new Object[0]), mainOrgProperty.getDisplayName().toString()));
            this.getView().updateView(this.getFieldKey());
        } else {
            String numPropName = mainOrgProperty.getNumbProp().getName();
            DynamicObject oldValue = (DynamicObject)model.getValue(this.getFieldKey());
            String oldNumber = oldValue != null ? oldValue.getString(numPropName) : null;
            // Numbers are compared without regard to case, so typing "org01" when the field holds
            // "ORG01" only redraws the field.
            boolean changed = !number.equalsIgnoreCase(oldNumber);
            if (!changed) {
                this.getView().updateView(this.getFieldKey());
            } else {
                DynamicObject org = this.loadOrgFromCacheByNumber(number);
                // No organization matched the number under the property's filters: a tip is shown
                // for 2000 ms, quoting the field's display name or, when that is blank, a generic
                // message.
                if (org == null) {
                    LocaleString displayName = mainOrgProperty.getDisplayName();
                    String tipMsg = "";
                    if (StringUtils.isBlank(displayName)) {
                        tipMsg = ResManager.loadKDString("主业务组织不存在。", "MainOrgEdit_1", "bos-form-metadata", new Object[0]);
                    } else {
                        tipMsg = MessageFormat.format(ResManager.loadKDString("{0}不存在。", "MainOrgEdit_2", "bos-form-metadata", new Object[0]), "\"" + displayName + "\"");
                    }

                    this.getView().showTipNotification(tipMsg, 2000);
                    this.getView().updateView(this.getFieldKey());
                } else {
                    if (!(this.getView() instanceof IMobileView)) {
                        this.prompt(String.valueOf(org.getPkValue()));
                    } else if (this.isExchangeOrgClearBill()) {
                        this.clearBill(this.getView(), this.getProperty().getName(), String.valueOf(org.getPkValue()));
                    } else {
                        this.exchangeMainOrg(this.getView(), this.getProperty().getName(), String.valueOf(org.getPkValue()));
                    }

                }
            }
        }
    }

    /**
     * Runs when a selection list closes; any return data other than a row collection, including a
     * cancelled list, is ignored.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }

        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        if (rows != null && !rows.isEmpty()) {
            // Only the first selected row is used, and its primary key is passed on without type
            // conversion.
            Object newValue = rows.get(0).getPrimaryKeyValue();
            if (newValue == null) {
                return;
            }

            String mainOrgProName = this.getProperty().getName();
            Object oldValue = this.getView().getModel().getValue(mainOrgProName);
            boolean isChange = this.isChange(newValue, oldValue);
            if (!isChange) {
                return;
            }

            if (!(this.getView() instanceof IMobileView)) {
                this.prompt(String.valueOf(newValue));
            } else if (this.isExchangeOrgClearBill()) {
                this.clearBill(this.getView(), mainOrgProName, newValue.toString());
            } else {
                this.exchangeMainOrg(this.getView(), mainOrgProName, newValue.toString());
            }

        }
    }

    /**
     * Reads back the field name and new organization id that prompt saved, because the dialog
     * event carries only the callback id.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getResult() == MessageBoxResult.Yes) {
            IFormView formView = (IFormView)e.getSource();
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            // A layout change reopens the form through showExchangeLayout and skips
            // updateBillLayout.
            if (StringUtils.equalsIgnoreCase(e.getCallBackId(), "exchange_layout")) {
                this.showExchangeLayout(pageCache.get("newOrgValue"));
            } else {
                if (StringUtils.equalsIgnoreCase(e.getCallBackId(), "exchange_org_clear")) {
                    this.clearBill(formView, pageCache.get("mainOrgProName"), pageCache.get("newOrgValue"));
                } else {
                    this.exchangeMainOrg(formView, pageCache.get("mainOrgProName"), pageCache.get("newOrgValue"));
                }

                // After the bill is cleared or switched, the layout scheme for the new
                // organization is applied to the current view.
                this.updateBillLayout(pageCache.get("newOrgValue"));
            }
        } else {
            // Cancel or any non-Yes answer redraws the field, so the client drops the unconfirmed
            // selection.
            this.getView().updateView(this.getKey());
        }

    }

    /**
     * Mobile selection end. The old value is read before setValue so the change check still
     * compares against the earlier organization.
     */
    public void endSelect(Object params) {
        super.endSelect(params);
        IDataModel model = this.getView().getModel();
        Object orgId = null;
        String id = null;
        String mainOrgProName = this.getProperty().getName();
        Object oldValue = this.getView().getModel().getValue(mainOrgProName);
        // An ArrayList holds an external organization id in its first element; it is mapped to the
        // internal id through the model, and the method stops with a tip if no internal id is
        // found.
        if (params instanceof ArrayList) {
            String yzjOrgId = ((ArrayList)params).get(0).toString();
            Map<String, Object> orgMap = model.getOrgbyYzjorgId(yzjOrgId);
            orgId = orgMap.get("id");
            if (orgId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前组织不存在！", "MainOrgEdit_3", "bos-form-metadata", new Object[0]));
                return;
            }

            model.setValue(this.getFieldKey().toLowerCase(), orgId);
        }

        boolean isChange = this.isChange(orgId, oldValue);
        if (!isChange) {
            return;
        }

        if (orgId != null) {
            id = orgId.toString();
            // When a different layout applies, the form is reopened for it and no clearing or
            // switching happens here.
            if (this.showExchangeLayout(id)) {
                return;
            }
        }

        if (this.isExchangeOrgClearBill()) {
            this.clearBill(this.getView(), mainOrgProName, id);
        } else {
            this.exchangeMainOrg(this.getView(), mainOrgProName, id);
        }

    }

    public void addMainOrgChangeListener(MainOrgChangeListener listener) {
        if (!this.orgChangeListeners.contains(listener)) {
            this.orgChangeListeners.add(listener);
        }

    }

    /**
     * The field name and id must be cached before the dialog opens, since confirmCallBack reads
     * them later in a separate request.
     */
    private void prompt(String newOrgId) {
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put("mainOrgProName", this.getProperty().getName());
        pageCache.put("newOrgValue", newOrgId);
        // The dialog text and callback id follow the same precedence as the actions: a layout
        // change first, then clearing the bill, otherwise switching in place.
        if (this.isExchangeLayout(newOrgId)) {
            this.getView().showConfirm(ResManager.loadKDString("布局切换，将清除单据信息，是否确认切换？", "MainOrgEdit_4", "bos-form-metadata", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exchange_layout", this));
        } else if (this.isExchangeOrgClearBill()) {
            this.getView().showConfirm(ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？", "MainOrgEdit_5", "bos-form-metadata", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exchange_org_clear", this));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("组织切换，将检查单据信息，清除新组织无权使用的数据，是否确认切换？", "MainOrgEdit_6", "bos-form-metadata", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exchange_org_auto_switch", this));
        }

    }

    /**
     * Reports whether the new organization would get a different layout scheme from the one the
     * form was opened with. If both are absent, the result is false. If exactly one exists, the
     * result is true. If both exist, the result is true only when their ids differ. For example,
     * opened scheme 5 and new scheme 5 give false; 5 and 7 give true.
     */
    private boolean isExchangeLayout(String newOrgId) {
        // Bill-type based layouts are handled by billTypeClearBill, so scheme comparison does not
        // apply.
        if (LayoutControlInfo.isBillTypeLayout()) {
            return false;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (!(formShowParameter instanceof BillShowParameter)) {
            return false;
        }

        BillLayoutScheme bls = this.getLayoutScheme(newOrgId, formShowParameter);
        BillLayoutSchemeAssignEntity blsa = bls.getLayoutScheme();
        Long originalScheme = ((BillShowParameter)formShowParameter).getLayoutSchemeId();
        if (originalScheme != null || blsa != null) {
            boolean sameScheme;
            if (originalScheme != null && blsa != null) {
                if (originalScheme.equals(blsa.getId())) {
                    sameScheme = true;
                } else {
                    sameScheme = false;
                }
            } else {
                sameScheme = false;
            }

            if (!sameScheme) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when a converted show parameter exists and the form was opened with it;
     * callers then stop processing the change.
     */
    private boolean showExchangeLayout(String newOrgId) {
        if (LayoutControlInfo.isBillTypeLayout()) {
            return false;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (!(formShowParameter instanceof BillShowParameter)) {
            return false;
        }

        BillLayoutScheme bls = this.getLayoutScheme(newOrgId, formShowParameter);
        String billTypeKey = ((BillEntityType)this.getModel().getDataEntityType()).getBillType();
        boolean hidden = false;
        // The bill type is treated as hidden when the entity has no bill type field or the view
        // has no control for it, and this flag is passed to the layout conversion.
        if (StringUtils.isBlank(billTypeKey) || this.getView().getControl(billTypeKey) == null) {
            hidden = true;
        }

        BillShowParameter billShowParameter = bls.convertLayoutShowParameter((BillShowParameter)formShowParameter, hidden);
        if (billShowParameter != null) {
            this.getView().showForm(billShowParameter);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the new organization's layout scheme to the current view, and only when such a
     * scheme exists.
     */
    private void updateBillLayout(String newOrgId) {
        if (LayoutControlInfo.isBillTypeLayout()) {
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (!(formShowParameter instanceof BillShowParameter)) {
            return;
        }

        BillLayoutScheme bls = this.getLayoutScheme(newOrgId, formShowParameter);
        BillLayoutSchemeAssignEntity blsa = bls.getLayoutScheme();
        if (blsa != null) {
            bls.updateBillLayout(this.getView());
        }

    }

    /**
     * A blank organization id becomes 0; a non-blank id must be numeric, or Long.parseLong throws
     * NumberFormatException.
     */
    private BillLayoutScheme getLayoutScheme(String newOrgId, FormShowParameter formShowParameter) {
        BillLayoutParameter blp = new BillLayoutParameter();
        long orgId = StringUtils.isBlank(newOrgId) ? 0L : Long.parseLong(newOrgId);
        blp.setOrgId(orgId);
        String billType = ((BillShowParameter)formShowParameter).getBillTypeId();
        long billTypeId = this.getSafeBillTypeId(billType);
        blp.setBillTypeId(billTypeId);
        return new BillLayoutScheme((IBillModel)this.getModel(), (BillShowParameter)formShowParameter, blp);
    }

    /**
     * Turns a bill type id string into a long, giving 0 when it is blank or cannot be parsed. For
     * example, "123" gives 123 and "abc" gives 0.
     */
    private long getSafeBillTypeId(String billType) {
        if (StringUtils.isBlank(billType)) {
            return 0L;
        } else {
            long billTypeId = 0L;

            try {
                billTypeId = Long.parseLong(billType);
            } catch (Exception e) {
                billTypeId = 0L;
            }

            return billTypeId;
        }
    }

    /**
     * Prefers the bill type id from the show parameter; otherwise it reads the primary key of the
     * bill type field on the current data, which is cast to Long and so must hold a Long. It gives
     * 0 when neither source yields a value.
     */
    private long getLayoutBillTypeId(FormShowParameter formShowParameter) {
        long billTypeId = 0L;
        String billType = ((BillShowParameter)formShowParameter).getBillTypeId();
        if (StringUtils.isNotBlank(billType)) {
            billTypeId = this.getSafeBillTypeId(billType);
        } else {
            BillEntityType dt = (BillEntityType)this.getModel().getDataEntityType();
            String billTypeKey = dt.getBillType();
            if (StringUtils.isNotBlank(billTypeKey)) {
                DynamicObject billTypeObj = (DynamicObject)this.getModel().getValue(billTypeKey);
                if (billTypeObj != null && billTypeObj.getPkValue() != null) {
                    billTypeId = (Long)billTypeObj.getPkValue();
                }
            }
        }

        return billTypeId;
    }

    private void clearBill(IFormView formView, String mainOrgProName, String newOrgValue) {
        IDataModel model = formView.getService(IDataModel.class);
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // Nothing is reset when the model's IGNORE_RELOADDATAMODEL flag is TRUE or the form is not
        // a bill; the cached page id is cleared so the rebuilt bill is not restored from an
        // earlier page.
        if (!Boolean.TRUE.equals(model.getContextVariable("IGNORE_RELOADDATAMODEL")) && formShowParameter instanceof BillShowParameter) {
            ((BillShowParameter)formShowParameter).setCachePageId(null);
            if (LayoutControlInfo.isBillTypeLayout()) {
                this.billTypeClearBill(formView, mainOrgProName, newOrgValue, model, formShowParameter);
            } else {
                this.billLayoutClearBill(formView, mainOrgProName, newOrgValue, model, formShowParameter);
            }

        }
    }

    /**
     * Rebuilds the bill as new data for the new organization under the layout-scheme model.
     */
    private void billLayoutClearBill(IFormView formView, String mainOrgProName, String newOrgValue, IDataModel model, FormShowParameter formShowParameter) {
        // The context variables are set only for the duration of createNewData so that
        // default-value code can see the pending organization, and they are removed right
        // afterwards.
        model.putContextVariable("isChangingMainOrg", "true");
        model.putContextVariable("mainOrgProName", mainOrgProName);
        model.putContextVariable("newOrgValue", newOrgValue);
        long billTypeId = this.getLayoutBillTypeId(formShowParameter);
        // A default bill type is passed only when one was found; a value of 0 means there is none.
        if (billTypeId != 0L) {
            model.putContextVariable("DEFAULT_BILLTYPE_ID", billTypeId);
        }

        model.beginInit();
        model.createNewData();
        model.endInit();
        model.removeContextVariable("isChangingMainOrg");
        model.removeContextVariable("mainOrgProName");
        model.removeContextVariable("newOrgValue");
        IPageCache cache = this.getView().getService(IPageCache.class);
        // Any cached temporary entry for this page is dropped along with the old bill data.
        if (StringUtils.isNotBlank(cache.get("TampAttCache" + this.getView().getPageId()))) {
            cache.remove("TampAttCache" + this.getView().getPageId());
        }

        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        // The client is told the bill status and then told to reset before the full view refresh,
        // so it redraws from the new data.
        clientViewProxy.addAction("setBillStatus", formShowParameter.getStatus().getValue());
        clientViewProxy.addAction("reset", null);
        formView.updateView();
    }

    /**
     * Under bill-type layouts, the form to show depends on the entity's default bill type, which
     * may map to a different form id.
     */
    private void billTypeClearBill(IFormView formView, String mainOrgProName, String newOrgValue, IDataModel model, FormShowParameter formShowParameter) {
        BillShowParameter billShowParameter = (BillShowParameter)formShowParameter;
        String layoutFormId = billShowParameter.getFormId();
        BillEntityType type = (BillEntityType)model.getDataEntityType();
        String billType = type.getBillType();
        if (billType != null) {
            BillTypeProp billTypeProp = (BillTypeProp)type.getProperty(billType);
            Long billTypeId = billTypeProp.queryDefaultBillType(type.getName());
            if (billTypeId != null) {
                layoutFormId = ORMUtil.getFormIdByBillTypeId(billTypeId);
            }
        }

        // When the form stays the same, the bill is rebuilt in place exactly as
        // billLayoutClearBill does, except that no default bill type is passed. Otherwise the
        // other form is opened in the current window with the new organization id passed as a
        // custom parameter.
        if (billShowParameter.getFormId().equals(layoutFormId)) {
            model.putContextVariable("isChangingMainOrg", "true");
            model.putContextVariable("mainOrgProName", mainOrgProName);
            model.putContextVariable("newOrgValue", newOrgValue);
            model.beginInit();
            model.createNewData();
            model.endInit();
            model.removeContextVariable("isChangingMainOrg");
            model.removeContextVariable("mainOrgProName");
            model.removeContextVariable("newOrgValue");
            IPageCache cache = this.getView().getService(IPageCache.class);
            if (StringUtils.isNotBlank(cache.get("TampAttCache" + this.getView().getPageId()))) {
                cache.remove("TampAttCache" + this.getView().getPageId());
            }

            IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
            clientViewProxy.addAction("setBillStatus", billShowParameter.getStatus().getValue());
            clientViewProxy.addAction("reset", null);
            formView.updateView();
        } else {
            billShowParameter.setFormId(layoutFormId);
            billShowParameter.setCustomParam("mainOrgId", newOrgValue);
            billShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            this.getView().showForm(billShowParameter);
        }

    }

    /**
     * Switches the organization on the existing data. Every listener's before hook runs even after
     * one cancels, since cancellation is checked only after the loop.
     */
    private void exchangeMainOrg(IFormView formView, String mainOrgProName, String newOrgValue) {
        BeforeChangeMainOrgEventArgs beforeEventArgs = new BeforeChangeMainOrgEventArgs();
        Iterator<MainOrgChangeListener> beforeIterator = this.orgChangeListeners.iterator();

        while(beforeIterator.hasNext()) {
            MainOrgChangeListener listener = beforeIterator.next();
            // Each listener call runs inside a trace span. If the listener throws, the span is
            // still closed, any failure while closing is attached as suppressed, and the
            // listener's exception propagates and ends the switch.
            EntityTraceSpan span = EntityTracer.create("plugin", listener.getClass().getName() + ".beforeChangeMainOrg");
            Throwable error = null;

            try {
                listener.beforeChangeMainOrg(beforeEventArgs);
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                if (span != null) {
                    if (error != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }

        // On cancel, the listener's own message is preferred over the default text, and the field
        // is redrawn to show the unchanged organization.
        if (beforeEventArgs.isCancel()) {
            String msg = ResManager.loadKDString("业务插件取消了组织切换", "MainOrgEdit_7", "bos-form-metadata", new Object[0]);
            if (StringUtils.isNotBlank(beforeEventArgs.getMessage())) {
                msg = beforeEventArgs.getMessage();
            }

            this.getView().showErrorNotification(msg);
            this.getView().updateView(this.getFieldKey());
        } else {
            // The id must parse as a long. MainOrgExchanger applies it to the model, and its
            // result is shown only after every after hook has run.
            MainOrgExchanger mainOrgExchanger = new MainOrgExchanger(this.getModel(), this.getMainOrgProp());
            mainOrgExchanger.exchangeMainOrg(Long.parseLong(newOrgValue));
            AfterChangeMainOrgEventArgs afterEventArgs = new AfterChangeMainOrgEventArgs();
            Iterator<MainOrgChangeListener> afterIterator = this.orgChangeListeners.iterator();

            while(afterIterator.hasNext()) {
                MainOrgChangeListener listener = afterIterator.next();
                EntityTraceSpan span = EntityTracer.create("plugin", listener.getClass().getName() + ".afterChangeMainOrg");
                Throwable error = null;

                try {
                    listener.afterChangeMainOrg(afterEventArgs);
                } catch (Throwable t) {
                    error = t;
                    throw t;
                } finally {
                    if (span != null) {
                        if (error != null) {
                            try {
                                span.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        } else {
                            span.close();
                        }
                    }

                }
            }

            // Error details appear only when a result exists and reports failure; the whole view
            // is refreshed in either case.
            if (mainOrgExchanger.getExchangeResult() != null && !mainOrgExchanger.getExchangeResult().isSuccess()) {
                this.showExchangeResult(mainOrgExchanger.getExchangeResult());
            }

            this.getView().updateView();
        }
    }

    /**
     * Finds organization ids whose number equals the input under the property's core filters, then
     * loads the objects through the business data cache.
     */
    private DynamicObject loadOrgFromCacheByNumber(String number) {
        MainOrgProp mainOrgProperty = this.getMainOrgProp();
        List<QFilter> qFilters = mainOrgProperty.buildCoreFilterByString(this.getModel());
        qFilters.add(new QFilter(mainOrgProperty.getNumbProp().getName(), "=", number));
        List<Object> idList = new ArrayList(1);
        DataSet ds = ORM.create().queryDataSet("MainOrgEdit.loadOrgByNumber", mainOrgProperty.getBaseEntityId(), "id", qFilters.toArray(new QFilter[0]), (String)null, -1, WithEntityEntryDistinctable.get());
        Throwable error = null;

        try {
            // The DataSet is read fully and closed in the finally block; a failure while closing
            // is attached to a read error rather than replacing it.
            ds.forEach((row) -> {
                idList.add(row.get(0));
            });
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        if (idList.isEmpty()) {
            return null;
        } else {
            Map<Object, DynamicObject> orgs = BusinessDataReader.loadFromCache(idList.toArray(), mainOrgProperty.getDynamicComplexPropertyType());
            // If several ids match, the first entry produced by the returned map's iterator is
            // used.
            return orgs.isEmpty() ? null : orgs.entrySet().iterator().next().getValue();
        }
    }

    /**
     * Clearing the bill is the default: it applies when no bill parameter exists or the parameter
     * lacks the exchangemainorg_clearbill property, and otherwise the stored flag decides.
     */
    private boolean isExchangeOrgClearBill() {
        DynamicObject billParamObj = ParameterReader.getBillParameter(this.getModel().getDataEntityType().getName());
        if (billParamObj == null || !billParamObj.getDataEntityType().getProperties().containsKey("exchangemainorg_clearbill")) {
            return true;
        }
        return billParamObj.getBoolean("exchangemainorg_clearbill");
    }

    /**
     * Both values null means no change; an old value of null with a new one means a change. A
     * DynamicObject is compared by its primary key using equals, so the types must match: Long 100
     * against String "100" counts as a change.
     */
    private boolean isChange(Object newValue, Object oldValue) {
        boolean changed = false;
        if (newValue == null && oldValue == null) {
            return false;
        } else {
            if (oldValue == null) {
                changed = true;
            } else {
                if (oldValue instanceof DynamicObject) {
                    oldValue = ((DynamicObject)oldValue).getPkValue();
                }

                changed = !oldValue.equals(newValue);
            }

            return changed;
        }
    }

    /**
     * With no errors, nothing is shown. With several, a results form is opened. With exactly one,
     * three cases follow: a message over 40 characters in a modal form goes to a message box; a
     * level other than Warning or Error goes to an error notification; Warning or Error goes to a
     * tip shown for 5000 ms.
     */
    private void showExchangeResult(OperationResult exchangeResult) {
        List<IOperateInfo> errorInfos = exchangeResult.getAllErrorOrValidateInfo();
        if (errorInfos.isEmpty()) {
            return;
        } else {
            if (errorInfos.size() > 1) {
                this.showExchangeResultMulti(exchangeResult);
            } else {
                OperateErrorInfo errorInfo = (OperateErrorInfo)errorInfos.get(0);
                String msg = errorInfo.getMessage() == null ? "" : errorInfo.getMessage();
                if (msg.length() > 40 && this.getView().getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                    this.getView().showMessage(ResManager.loadKDString("组织切换出错", "MainOrgEdit_8", "bos-form-metadata", new Object[0]), errorInfo.getMessage(), MessageTypes.Default);
                } else if (errorInfo.getLevel() != ErrorLevel.Warning && errorInfo.getLevel() != ErrorLevel.Error) {
                    this.getView().showErrorNotification(errorInfo.getMessage());
                } else {
                    this.getView().showTipNotification(errorInfo.getMessage(), 5000);
                }
            }

        }
    }

    /**
     * The full result is serialized into the page cache under "operationresult" for the results
     * form, while only the first five messages are passed directly. For example, 7 errors give 5
     * messages and hasMore true; 3 errors give 3 messages and hasMore false.
     */
    private void showExchangeResultMulti(OperationResult exchangeResult) {
        List<IOperateInfo> errorInfos = exchangeResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(exchangeResult, option);
        pageCache.put("operationresult", serialResult);
        String title = ResManager.loadKDString("组织切换出错", "MainOrgEdit_8", "bos-form-metadata", new Object[0]);
        parameters.setCustomParam("title", title);
        List<String> list = new ArrayList();
        int len = errorInfos.size();

        for(int i = 0; i < 5 && i < len; ++i) {
            list.add(errorInfos.get(i).getMessage());
        }

        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", list);
        this.getView().showForm(parameters);
    }
}
