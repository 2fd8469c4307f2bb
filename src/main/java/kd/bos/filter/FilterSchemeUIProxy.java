/*
 * Handles the server side of a filter control's scheme actions: listing, saving, deleting, sharing
 * and setting the default filter scheme. Each public action reads the current user's schemes
 * through the shared IFilterModel, using the F7 lists when isLookUp is set or an F7 variant is
 * called. It checks the name, ownership and preset status, then calls the model. It then invokes a
 * matching method on the client control under invokeMethodControlKey and shows a success or error
 * notification on the view. Saving turns the incoming map into a FilterScheme through JSON and,
 * when rows are supplied, builds a text description with FilterBuilder. Sharing opens the
 * bos_share_filterscheme modal form with a close callback whose action string carries the scheme
 * id and billFormId.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.query.SchemeQuery;
import kd.bos.list.query.SchemeWriter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IUserService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.CollectionUtils;

/**
 * 方案后台接口
 * 
 */
@SuppressWarnings("unchecked")
public final class FilterSchemeUIProxy {
    /**
     * Target of every success, error and tip notification, and the view that opens the share form.
     */
    private IFormView view;
    /**
     * Taken from the view's services in the constructor; each client-side refresh goes through it
     * with invokeMethodControlKey as the target control.
     */
    private IClientViewProxy clientViewProxy;
    // 调用客户端方法的容器key
    private String invokeMethodControlKey;

    /**
     * Shared model for reading and writing schemes; the list-reading helpers call setFormId on it
     * before each read, so the model's form id changes as a side effect.
     */
    private IFilterModel filterModel;
    // 单据标识
    private String formId;
    // 是基础资料
    private boolean isLookUp;
    // 比较类型
    private Map<String, List<CompareType>> fieldCompareTypeMap;
    /**
     * Appended to the share close-callback action string, with null written as an empty string.
     */
    private String billFormId;

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String BOS_FORM_METADATA = "bos-form-metadata";
    /**
     * Key of a scheme row map whose first list element holds the field name.
     */
    private static final String FIELDNAME = "FieldName";

    /**
     * Key in the incoming scheme map for the filter rows, which saveScheme swaps between list form
     * and Base64 form.
     */
    private static final String SCHEME = "scheme";
    // 字段间比较分组
    private static final String FIELDCOMPAREGROUPID = "9";

    /**
     * Leaves every field null, so the action methods, which dereference view and filterModel,
     * throw NullPointerException unless the other constructor is used.
     */
    public FilterSchemeUIProxy() {
    }

    /**
     * view must be non-null because its IClientViewProxy service is fetched immediately.
     */
    public FilterSchemeUIProxy(IFormView view, IFilterModel filterModel, String formId,
        String invokeMethodControlKey, Map<String, List<CompareType>> fieldCompareTypeMap, String billFormId) {
        this.view = view;
        this.filterModel = filterModel;
        this.formId = formId;
        this.invokeMethodControlKey = invokeMethodControlKey;
        this.clientViewProxy = view.getService(IClientViewProxy.class);
        this.fieldCompareTypeMap = fieldCompareTypeMap;
        this.billFormId = billFormId;
    }

    /**
     * Switches getCurrentUserSchemeList and deleteScheme to the F7 scheme lists, and disables the
     * rename check in saveScheme that would otherwise turn an edit into a new scheme.
     */
    public void setLookUp(boolean lookUp) {
        isLookUp = lookUp;
    }
    
    /**
     * Asks the user service for the current user's base type and returns false only when it is
     * exactly 200; a missing map entry gives true.
     */
    public static boolean isNeedShareScheme(){
        List<Long> userIds = new ArrayList<Long>(1);
        long currUserId = RequestContext.get().getCurrUserId();
        userIds.add(currUserId);
        IUserService service = ServiceFactory.getService(IUserService.class);
        Map<Long, Integer> userBaseTypeByIds = service.getUserBaseTypeByIds(userIds); 
        Integer userType = userBaseTypeByIds.get(currUserId);
        if(userType!=null && userType.intValue() == 200){
           return  false;
        }
        return true;
    }

    /**
     * Called after every SchemeQuery.getScheme lookup, so a scheme deleted elsewhere ends the
     * action with a localized KDBizException.
     */
    public static void checkFilterSchemeNull(FilterScheme fScheme) {
        if (fScheme == null) {
            throw new KDBizException(ResManager.loadKDString("方案已不存在，请刷新页面。",
                "FilterSchemeUIProxy_0", BOS_FORM_METADATA, new Object[0]));
        }
    }

    /**
     * Matches the name case-insensitively and also requires the scheme owner to be the current
     * user, e.g. "sales" matches another scheme's "Sales" only when both belong to this user; a
     * null schemeName throws.
     */
    static boolean isSchemeExists(List<FilterScheme> filterSchemes, String schemeName) {
        for (FilterScheme scheme : filterSchemes) {
            if (schemeName.equalsIgnoreCase(scheme.getSchemeName())
                && RequestContext.get().getCurrUserId() == scheme.getUserId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list holding the user's own schemes first, then the given shared ones, without
     * removing duplicates; setFormId runs first so the lists belong to this form.
     */
    List<FilterScheme> getCurrentUserSchemeList(List<FilterScheme> sharedSchemeList) {
        IFilterModel schemeFilterModel = filterModel;
        schemeFilterModel.setFormId(formId);
        List<FilterScheme> filterSchemes =
            isLookUp ? schemeFilterModel.getF7SchemeList() : schemeFilterModel.getSchemeList();
        List<FilterScheme> allSchemeList = new ArrayList<>();
        allSchemeList.addAll(filterSchemes);
        allSchemeList.addAll(sharedSchemeList);

        return allSchemeList;
    }

    /**
     * Adds each row's field to the model's FilterObject, applies the rows as scheme settings,
     * builds the filter without input checks, and stores the first filter group text as the
     * description.
     */
    private void buildDescription(FilterScheme filterScheme, List<Map<String, List<Object>>> schemeRows) {
        MainEntityType dataType = filterModel.getDataType();

        FilterObject filterObject = filterModel.getFilterObject();
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterObject);

        for (Map<String, List<Object>> schemeRow : schemeRows) {
            String fieldName = schemeRow.get(FIELDNAME).get(0).toString();
            // Rows whose field is not found on the data type are not added as fields, but they
            // still go to setSchemeSetting below.
            FilterField filterField = FilterBuilder.getFilterField(dataType, fieldName);
            if (filterField != null) {
                // 设置字段间值比较类型
                List<Object> compareTypeId = schemeRow.get("Compare");
                // For a field-to-field comparison the field's compare types are extended and its
                // group id gains ",9"; for example, group "1" becomes "1,9".
                if (CollectionUtils.isNotEmpty(compareTypeId) && compareTypeId.get(0) != null
                    && isSchemeFieldCompare(compareTypeId.get(0).toString())) {
                    List<CompareType> allCompareTypes = new ArrayList<CompareType>();
                    allCompareTypes.addAll(filterField.getCompareTypes());
                    allCompareTypes = EntityTypeUtil.setCompareTypes(allCompareTypes, true);
                    filterField.setCompareTypes(allCompareTypes);

                    String oldCompareGroupID = filterField.getCompareGroupID();
                    StringBuilder newCompareGroupId = new StringBuilder(oldCompareGroupID);
                    newCompareGroupId.append(",").append(FIELDCOMPAREGROUPID);
                    filterField.setCompareGroupID(newCompareGroupId.toString());
                }
                filterObject.addField(filterField);
            }
        }
        filterBuilder.setFieldCompareTypeMap(this.fieldCompareTypeMap);
        filterBuilder.setSchemeSetting(schemeRows, true);
        filterObject.setCheckInput(false);
        filterObject.buildFilter(false);
        // Only the first filter group string is used; this assumes buildFilter produced at least
        // one group.
        String description = filterObject.getFilterResult().getFilterGroup()[0];
        // The description is capped at 255 characters because it is stored in a limited column.
        if (description.length() > 255) {
            description = description.substring(0, 255);
        }
        filterScheme.setDescription(description);
    }

    /**
     * 判断是字段间比较类型
     */
    private boolean isSchemeFieldCompare(String compareTypeId) {
        // An id counts as a field comparison only when it equals the id of one of these six FIELD*
        // compare types.
        CompareTypeEnum[] fieldCompareTypeEnums = new CompareTypeEnum[] {CompareTypeEnum.FIELDEQUAL,
            CompareTypeEnum.FIELDNOTEQUAL, CompareTypeEnum.FIELDGREATEROREQUAL, CompareTypeEnum.FIELDGREATER,
            CompareTypeEnum.FIELDSMALLEROREQUAL, CompareTypeEnum.FIELDSMALLER};
        for (CompareTypeEnum fieldCompareTypeEnum : fieldCompareTypeEnums) {
            if (StringUtils.equals(fieldCompareTypeEnum.getId(), compareTypeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载方案列表
     *
     * @param filterSchemes 方案列表
     * @param sharedSchemeList 共享方案列表
     */
    public void loadSchemeList(List<FilterScheme> filterSchemes, List<FilterScheme> sharedSchemeList, boolean isSimple,
        SchemeCodeType schemeCodeType) {
        // Own schemes come first and shared ones after them, and the combined list goes to the
        // client in a single loadSchemeList call.
        List<Map<String, Object>> schemeList = FilterSchemeService.getSchemeList(filterSchemes, isSimple, schemeCodeType);
        schemeList.addAll(FilterSchemeService.getSharedSchemeList(sharedSchemeList, isSimple, schemeCodeType));
        clientViewProxy.invokeControlMethod(invokeMethodControlKey, "loadSchemeList", schemeList);
    }

    public void setDefaultScheme(String schemeId, boolean isDefault) {
        setDefaultScheme(schemeId, isDefault, false);
    }

    public void setF7DefaultScheme(String schemeId, boolean isDefault) {
        setDefaultScheme(schemeId, isDefault, true);
    }

    /**
     * Loads the scheme and rejects presets before asking the model to update it; opMessage
     * supplies the "set" or "cancel" word that is inserted into both result messages.
     */
    private void setDefaultScheme(String schemeId, boolean isDefault, boolean isF7) {
        StringBuilder errorMessage = new StringBuilder();
        String opMessage = isDefault ? ResManager.loadKDString("设置", "FilterSchemeUIProxy_1", BOS_FORM_METADATA, new Object[0])
            : ResManager.loadKDString("取消", "FilterSchemeUIProxy_2", BOS_FORM_METADATA, new Object[0]);
        SchemeQuery schemeQuery = new SchemeQuery();
        FilterScheme filterScheme = schemeQuery.getScheme(schemeId);
        checkFilterSchemeNull(filterScheme);
        if (filterScheme.isFixed()) {
            view.showErrorNotification(
                ResManager.loadKDString("预置方案不能修改。", "FilterSchemeUIProxy_3", BOS_FORM_METADATA, new Object[0]));
            return;
        }
        // The model fills errorMessage on failure, and that text is shown after the operation word
        // in the error notification.
        if (isF7 ? filterModel.updateF7Scheme(schemeId, isDefault, errorMessage)
            : filterModel.updateScheme(schemeId, isDefault, errorMessage)) {
            clientViewProxy.invokeControlMethod(invokeMethodControlKey, "setDefaultScheme", isDefault);
            view.showSuccessNotification(String.format(
                ResManager.loadKDString("%s成功。", "FilterSchemeUIProxy_4", BOS_FORM_METADATA, new Object[0]), opMessage));
        } else {
            view.showErrorNotification(String.format(
                ResManager.loadKDString("%1$s失败,失败原因：%2$s", "FilterSchemeUIProxy_5", BOS_FORM_METADATA, new Object[0]),
                opMessage, errorMessage));
        }
    }

    /**
     * Validates the name, decides between "addScheme" and "updateScheme", fills owner and form,
     * saves through the model, and echoes the resulting map to the client control.
     */
    public void saveScheme(Map<String, Object> filterSchemeMap, Consumer<FilterSchemeData> callBackLogic,
        Consumer<Boolean> verifyAndPutSchemeToMap) {

        Object schemeNameObject = filterSchemeMap.get("schemeName");
        if (StringUtils.isBlank(schemeNameObject)) {
            view.showErrorNotification(ResManager.loadKDString("“方案名称”不能为空，请检查。", "FilterSchemeUIProxy_6",
                BOS_FORM_METADATA, new Object[0]));
            return;
        }
        String schemeName = schemeNameObject.toString();
        // The limit counts Java chars, so a name of 101 characters is refused.
        if (schemeName.length() > 100) {
            view.showErrorNotification(ResManager.loadKDString("“方案名称”过长，请控制在100个字符以内。", "FilterSchemeUIProxy_7",
                BOS_FORM_METADATA, new Object[0]));
            return;
        }

        String methodName = "addScheme";
        // An empty shared list is passed, so duplicate names are checked only against the user's
        // own schemes.
        List<FilterScheme> allSchemeList = getCurrentUserSchemeList(new ArrayList<>());

        if (filterSchemeMap.get("id") != null) {
            SchemeQuery schemeQuery = new SchemeQuery();
            FilterScheme filterScheme = schemeQuery.getScheme(filterSchemeMap.get("id").toString());
            checkFilterSchemeNull(filterScheme);
            // Shared and preset schemes, and in non-lookup mode any scheme whose locale names do
            // not include the new name, are saved as new schemes; for example, saving scheme "A"
            // as "B" drops the id and adds a copy named "B".
            if (filterScheme.isShare() || filterScheme.isFixed() || (!isLookUp && filterScheme
                .getLocaleFilterScheme().entrySet().stream().noneMatch(f -> f.getValue().getName().equals(schemeName)))) {
                filterSchemeMap.remove("id");
                if (checkRepeate(schemeName, null, allSchemeList))
                    return;

            } else {
                // An in-place update is allowed only when the id appears among the current user's
                // own schemes.
                boolean isCurrentUserScheme = isCurrentUserScheme(allSchemeList, (String)filterSchemeMap.get("id"));
                if (!isCurrentUserScheme) {
                    view.showErrorNotification(ResManager.loadKDString("无方案权限，不允许操作。", "FilterSchemeUIProxy_9",
                        BOS_FORM_METADATA, new Object[0]));
                    return;
                }
                // The existing scheme is passed so that its own locale names are not reported as
                // duplicates.
                if (checkRepeate(schemeName, filterScheme, allSchemeList)) {
                    return;
                }
                methodName = "updateScheme";
            }
        } else {
            if (checkRepeate(schemeName, null, allSchemeList))
                return;
        }

        // The form id and owner always come from this proxy and the request context, replacing any
        // values the client sent.
        filterSchemeMap.put("formId", formId);
        filterSchemeMap.put("userId", RequestContext.get().getCurrUserId());
        List<Map<String, List<Object>>> schemeRows = new ArrayList<>();
        // With a verify callback, the callback is expected to put the rows under "scheme"; if it
        // does not, saving stops without a message. schemeRows stays empty, so no description is
        // built.
        if (verifyAndPutSchemeToMap != null) {
            verifyAndPutSchemeToMap.accept(null);
            if (filterSchemeMap.get(SCHEME) == null) {
                return;
            }
        } else {
            // Without a callback, the row list is replaced by its Base64 serialization before the
            // JSON round trip below.
            schemeRows = (List<Map<String, List<Object>>>)filterSchemeMap.get(SCHEME);
            filterSchemeMap.put(SCHEME, SerializationUtils.serializeToBase64(schemeRows));
        }
        // A round trip through JSON turns the loose map into a FilterScheme, so map keys must
        // match the bean's JSON property names.
        FilterScheme filterscheme = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(filterSchemeMap),
            FilterScheme.class);
        if (!schemeRows.isEmpty()) {
            buildDescription(filterscheme, schemeRows);
        }
        StringBuilder errorMessage = new StringBuilder();
        if (filterModel.saveScheme(filterscheme, errorMessage)) {
            if (verifyAndPutSchemeToMap == null) {
                // Puts the rows back in list form, so the client receives rows instead of the
                // Base64 text.
                filterSchemeMap.put(SCHEME, schemeRows);
            }
            // The saved scheme and the map go through FilterSchemeService.fixSchemeMap before the
            // map is sent to the client.
            FilterSchemeService.fixSchemeMap(filterscheme, filterSchemeMap);
            clientViewProxy.invokeControlMethod(invokeMethodControlKey, methodName, filterSchemeMap);
            if (callBackLogic != null) {
                // The callback receives the row list, which is empty on the verify-callback path,
                // together with the saved scheme.
                callBackLogic.accept(new FilterSchemeData(schemeRows, filterscheme));
            }
            view.showSuccessNotification(
                ResManager.loadKDString("保存成功。", "FilterSchemeUIProxy_10", BOS_FORM_METADATA, new Object[0]));
        } else {
            view.showErrorNotification(String.format(
                ResManager.loadKDString("保存失败,失败原因：%s", "FilterSchemeUIProxy_11", BOS_FORM_METADATA, new Object[0]),
                errorMessage));
        }
    }

    /**
     * True when any listed scheme has a locale name exactly equal to schemeName (case-sensitive),
     * unless the edited scheme has a locale name equal to that same name; a tip notification is
     * shown in that case.
     */
    private boolean checkRepeate(String schemeName, FilterScheme filterScheme, List<FilterScheme> allSchemeList) {
        if (allSchemeList
            .stream().anyMatch(p -> p.getLocaleFilterScheme().entrySet().stream()
                .anyMatch(e -> schemeName.equals(e.getValue().getName()) && (filterScheme == null || (filterScheme != null
                    && !filterScheme.getLocaleFilterScheme().entrySet().stream().anyMatch(f -> f.getValue().getName().equals(e.getValue().getName()))))))) {
            view.showTipNotification(String.format(ResManager.loadKDString("方案名称\"%s\"已存在，请更换名称。",
                "FilterSchemeUIProxy_8", BOS_FORM_METADATA, new Object[0]), schemeName));
            return true;
        }
        return false;
    }

    /**
     * Matches by exact id string; a blank or null id returns false without scanning the list.
     */
    private boolean isCurrentUserScheme(List<FilterScheme> allSchemeList, String schemeId) {
        if (StringUtils.isNotBlank(schemeId)) {
            for (FilterScheme filterScheme : allSchemeList) {
                if (schemeId.equals(filterScheme.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks ownership against own plus shared schemes and rejects presets, then either removes
     * the user from a shared scheme or deletes the scheme outright.
     */
    public void deleteScheme(String schemeId) {
        List<FilterScheme> sharedSchemeList =
            isLookUp ? filterModel.getF7SharedSchemeList() : filterModel.getSharedSchemeList();
        List<FilterScheme> allSchemeList = getCurrentUserSchemeList(sharedSchemeList);
        if(!checkIsTheCurrentUserScheme(schemeId, allSchemeList)) {
            return;
        }
        StringBuilder errorMessage = new StringBuilder();
        SchemeQuery schemeQuery = new SchemeQuery();
        FilterScheme fScheme = schemeQuery.getScheme(schemeId);
        checkFilterSchemeNull(fScheme);
        if (fScheme.isFixed()) {
            view.showErrorNotification(
                ResManager.loadKDString("预置方案不能删除。", "FilterSchemeUIProxy_12", BOS_FORM_METADATA, new Object[0]));
            return;
        }
        // For a shared scheme the current user does not own, only the user's share is removed and
        // the method returns; the owner continues past the loop to a full delete.
        for (FilterScheme filterScheme : sharedSchemeList) {
            if (schemeId.equals(filterScheme.getId())) {
                // The owner check compares the request's user id string with the scheme's numeric
                // user id written as a decimal string.
                if (RequestContext.get().getUserId().equals(Long.toString(filterScheme.getUserId()))) {
                    continue;
                }
                if (filterModel.deleteShareUser(schemeId, errorMessage)) {
                    clientViewProxy.invokeControlMethod(invokeMethodControlKey, "deleteScheme", schemeId);
                    view.showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "FilterSchemeUIProxy_13", BOS_FORM_METADATA, new Object[0]));
                } else {
                    view.showErrorNotification(
                        String.format(ResManager.loadKDString("删除失败,失败原因：%s。", "FilterSchemeUIProxy_14", BOS_FORM_METADATA,
                            new Object[0]), errorMessage));
                }
                return;
            }
        }

        if (filterModel.deleteScheme(schemeId, errorMessage)) {
            clientViewProxy.invokeControlMethod(invokeMethodControlKey, "deleteScheme", schemeId);
            view.showSuccessNotification(
                ResManager.loadKDString("删除成功。", "FilterSchemeUIProxy_13", BOS_FORM_METADATA, new Object[0]));
        } else {
            view.showErrorNotification(
                String.format(ResManager.loadKDString("删除失败,失败原因：%s。", "FilterSchemeUIProxy_14", BOS_FORM_METADATA,
                    new Object[0]), errorMessage));
        }
    }

    public void shareScheme(String schemeId) {
        shareScheme(schemeId, false);
    }

    public void shareF7Scheme(String schemeId) {
        shareScheme(schemeId, true);
    }

    /**
     * Only the user's own, non-shared schemes pass the ownership check, so a scheme received
     * through sharing cannot be shared again from here.
     */
    private void shareScheme(String schemeId, boolean isf7) {
    	List<FilterScheme> myFilterSchemesNotShare = getMySchemeListNotShare(isf7);
    	if (!checkIsTheCurrentUserScheme(schemeId, myFilterSchemesNotShare)) {
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("bos_share_filterscheme");
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setCustomParam("schemeid", schemeId);
        Collection<String> properties = Collections.singletonList("usertype");
        String appNum = view.getFormShowParameter().getAppId();
        String userType = "";
        Log log = LogFactory.getLog(FilterSchemeUIProxy.class);
        log.info("shareScheme.appid:" + appNum);
        // When the form has an app id, the cached bos_devportal_bizapp record with that number
        // supplies a user type; the first record found is used.
        if (StringUtils.isNotBlank(appNum)) {
            DynamicObjectType bizappObjectType = EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", properties);
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache(bizappObjectType, new QFilter[]{new QFilter("number", "=", appNum)});
            Collection<DynamicObject> values = objectDynamicObjectMap.values();
            log.info("shareScheme.bos_devportal_bizapp isEmpty:" + values.isEmpty());
            if (!values.isEmpty()) {
                DynamicObject appObject = values.stream().findFirst().get();
                if (appObject.get("usertype") != null) {
                    userType = appObject.getString("userType");
                    log.info("shareScheme.externalUserType:" + userType);
                }
            }
        }
        // externalUserType is passed to the share form only when a non-blank type was found.
        if (StringUtils.isNotBlank(userType)) {
            baseShowParameter.setCustomParam("externalUserType", userType);
        }
        // The callback targets the class of the control under invokeMethodControlKey with action
        // "shareScheme$<schemeId>$<billFormId>", e.g. "shareScheme$123$" when billFormId is null.
        CloseCallBack closeCallBack = new CloseCallBack(view.getControl(invokeMethodControlKey).getClass().getName(),
            "shareScheme$" + schemeId + "$" + (billFormId==null?"":billFormId));
        closeCallBack.setControlKey(invokeMethodControlKey);
        baseShowParameter.setCloseCallBack(closeCallBack);
        // This call runs before the scheme is loaded and checked, so it also happens when the
        // preset check below stops the share.
        SchemeWriter.copyIDToSchemeId(schemeId);
        SchemeQuery schemeQuery = new SchemeQuery();
        FilterScheme fScheme = schemeQuery.getScheme(schemeId);
        checkFilterSchemeNull(fScheme);
        if (fScheme.isFixed()) {
            view.showErrorNotification(
                ResManager.loadKDString("预置方案不能共享。", "FilterSchemeUIProxy_15", BOS_FORM_METADATA, new Object[0]));
            return;
        }

        view.showForm(baseShowParameter);
    }

    /**
     * Same read as getCurrentUserSchemeList but without shared schemes; it also sets the model's
     * form id first.
     */
    private List<FilterScheme> getMySchemeListNotShare(boolean isf7) {
    	IFilterModel schemeFilterModel = filterModel;
    	schemeFilterModel.setFormId(formId);
    	return isf7? schemeFilterModel.getF7SchemeList():schemeFilterModel.getSchemeList();
    }

    public void updateShareScheme(String schemeId) {
        updateShareScheme(schemeId, false);
    }

    public void updateF7ShareScheme(String schemeId) {
        updateShareScheme(schemeId, true);
    }

    /**
     * Opens the existing share record in EDIT status; the callback action string is the same as
     * the one shareScheme uses.
     */
    private void updateShareScheme(String schemeId, boolean isF7) {
    	List<FilterScheme> myFilterSchemesNotShare = getMySchemeListNotShare(isF7);
    	if (!checkIsTheCurrentUserScheme(schemeId, myFilterSchemesNotShare)) {
            return;
        }
        Long sharedSchemeId = filterModel.getSharedSchemeId(schemeId);
        if (sharedSchemeId == null) {
            // With no shared record yet, this falls back to creating a new share.
            shareScheme(schemeId, isF7);
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("bos_share_filterscheme");
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setPkId(sharedSchemeId);

        CloseCallBack closeCallBack = new CloseCallBack(view.getControl(invokeMethodControlKey).getClass().getName(),
            "shareScheme$" + schemeId + "$" + (billFormId==null?"":billFormId));
        closeCallBack.setControlKey(invokeMethodControlKey);
        baseShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(baseShowParameter);
    }

    /**
     * Shows the no-permission error itself when the id is not in the list, so callers only need to
     * return on false.
     */
    private boolean checkIsTheCurrentUserScheme(String schemeId, List<FilterScheme> myFilterSchemesNotShare) {
        boolean isCurrentUserScheme = isCurrentUserScheme(myFilterSchemesNotShare, schemeId);

        if (!isCurrentUserScheme) {
            view.showErrorNotification(
                ResManager.loadKDString("无方案权限，不允许操作。", "FilterSchemeUIProxy_9", BOS_FORM_METADATA, new Object[0]));
            return false;
        }
        return true;
    }
}
