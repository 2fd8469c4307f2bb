/*
 * Container that opens the form configured in its AssociatedForm property, ignoring the arguments
 * passed to showForm, and re-activates child pages by id. The configured map supplies formNumber
 * and modelType.
 */
package kd.bos.form.mcontrol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

public class MTabBarForm extends Container {

    private Map<String, Object> associatedForm;

    @SimplePropertyAttribute(name="AssociatedForm")
    public Map<String, Object> getAssociatedForm() {
        return associatedForm;
    }

    public void setAssociatedForm(Map<String, Object> associatedForm) {
        this.associatedForm = associatedForm;
    }

    /**
     * Mobile list configs become type mobilelist, with billFormId set only when the form's entity
     * is a bill entity; an entity id of empty skips the lookup. Any other modelType passes the
     * number as formId. Nothing opens without a config or a form number.
     */
    public void showForm(Map<String,Object> args){
        if(CollectionUtils.isEmpty(associatedForm)){
            return;
        }
        Map<String, Object> parameter = new HashMap<>(2);
        Object modelType = associatedForm.get("modelType");
        Object formNumber = associatedForm.get("formNumber");
        if(formNumber == null || StringUtils.isEmpty(formNumber.toString())){
            return;
        }
        if("MobileListShowParameter".equals(modelType)){
            parameter.put("type", "mobilelist");
            //判断是否为单据列表 是则传入listShowParameter的billFormId
            String entityId = FormMetadataCache.getFormConfig(formNumber.toString()).getEntityTypeId();
            if (!"empty".equalsIgnoreCase(entityId)) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
                if (dt instanceof BillEntityType){
                    parameter.put("billFormId", formNumber);
                }
            }
        }else{
            parameter.put("formId", formNumber);
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(parameter);
        getView().showForm(formShowParameter);
    }

    /**
     * Reads pageId from the first map only, so args must hold at least one element.
     */
    public void activeForm(List<Map<String,Object>> args){
        Object pageId = args.get(0).get("pageId");
        if (pageId != null) {
            IFormView childView = this.view.getViewNoPlugin(pageId.toString());
            if (childView != null) {
                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                getView().sendFormAction(childView);
            }
        }
    }

}
