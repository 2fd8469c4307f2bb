/*
 * Opens a mobile form inside a named container of the current view and re-activates a child page
 * by its id. showForm resolves the form id to its number in the metadata design table, picking the
 * table suffixed by the current app group. It then builds the show-parameter class chosen by the
 * type argument. activeForm looks up an open child view, grants it rights, activates it and sends
 * its form action.
 */
package kd.bos.form.mcontrol;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * mob TabBar 控件动态加载单据
 *
 */
public class MTabBar extends Container {

    /**
     * Needs formId, type and targetKey in args. It returns silently on empty args, a missing id or
     * type, an unknown number, or a type outside the four mobile kinds. Example: type mobilebill
     * with number X opens form X_mob in container targetKey, while mobilelist sets X as the bill
     * form id of a list.
     */
    @SdkInternal
    public void showForm(Map<String, Object> args) {
        if (CollectionUtils.isEmpty(args)) {
            return;
        }
        Object formId = args.get("formId");
        Object modelType = args.get("type");
        if (formId == null || modelType == null || StringUtils.isEmpty(formId.toString())) {
            return;
        }
        // 表单id切换成number
        String number = getNumberById(formId.toString());
        // 只支持移动表单
        if (number == null || !modelType.toString().startsWith("mobile")) {
            return;
        }
        // 获得modeltype对应的集合
        Class<?> clasz = getType().get(modelType.toString());
        if (clasz == null) {
            return;
        }
        FormShowParameter showParameter = (FormShowParameter) TypesContainer.createInstance(clasz);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(args.get("targetKey").toString());
        showParameter.setOpenStyle(openStyle);
        switch (modelType.toString()) {
            case "mobilelist":
                ((ListShowParameter) showParameter).setBillFormId(number);
                break;
            case "mobileform":
                showParameter.setFormId(number);
                break;
            case "mobilebill":
            case "mobilebase":
                showParameter.setFormId(number + "_mob");
                break;
        }
        getView().showForm(showParameter);
    }

    /**
     * pageId names a view already open under this view; nothing happens if it is absent or not
     * found.
     */
    @SdkInternal
    public void activeForm(Map<String, Object> args) {
        Object pageId = args.get("pageId");
        if (pageId != null) {
            IFormView childView = getView().getViewNoPlugin(pageId.toString());
            if (childView != null) {
                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                getView().sendFormAction(childView);
            }
        }
    }

    private String getNumberById(String id) {
        String sql = String.format("select FNumber from %s where FId = ? ", getGrayTableName("T_META_FORMDESIGN"));
        SqlParameter[] params = new SqlParameter[1];
        // The id is bound as VARCHAR. Only the first matching row's number is returned, and null
        // when none matches.
        params[0] = new SqlParameter(":FId", Types.VARCHAR, id);// FId为字符型

        ResultSetHandler<String> action = new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }
        };

        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * Example: group g1 gives T_META_FORMDESIGN_g1, while an empty group or defaultGroup keeps the
     * base name.
     */
    private String getGrayTableName(String tabName) {
        String appGroup = AppGroupUtils.getCurrentAppGroup();
        if (StringUtils.isEmpty(appGroup) || "defaultGroup".equals(appGroup)) {
            return tabName;
        }

        return String.format("%s_%s", tabName, appGroup);
    }

    /**
     * Built anew on each call; its keys are the accepted type values.
     */
    private Map<String, Class<?>> getType() {
        Map<String, Class<?>> ptypes = new HashMap<>(16);
        ptypes.put("mobilebase", MobileBaseShowParameter.class);
        ptypes.put("mobilebill", MobileBillShowParameter.class);
        ptypes.put("mobileform", MobileFormShowParameter.class);
        ptypes.put("mobilelist", MobileListShowParameter.class);
        return ptypes;
    }
}
