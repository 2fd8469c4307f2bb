/*
 * Serves as the server-side base for a form control bound to one entity property, moving that
 * field's value and display state between the data model and the client. When data is bound, the
 * field value is read through getBindingValue, may be desensitized by the privacy center, and is
 * masked with asterisks if field-permission rules forbid reading it. Only then is it pushed to a
 * grid cell or to the header control. Client post-backs are accepted only after postDataCheck and
 * the lock check in checkEditFieldStatus pass, and are then written to the model. Visibility,
 * enable, required, caption, focus and privacy flags are sent through clientViewProxy, whose
 * per-key control meta state also caches status, caption and privacy flags for later decisions.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.LocaleValue;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.TipsSupport;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.lang.Lang;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 对应实体字段编辑控件的基类
 */
@KSObject
@SdkPublic
public class FieldEdit extends TipsSupport {

    /**
     * Resource project name passed to ResManager.loadKDString when the localized locked-field
     * message is built.
     */
    private static final String BOS_FORM_METADATA = "bos-form-metadata";

    /**
     * Span type shared by every EntityTracer span and traced exception raised from this control.
     */
    private static final String SPAN_TYPE_FIELDEDIT = "FieldEdit";

    /**
     * Tag keys attached to traced exceptions in postBack, so the failing field key and the
     * rejected value travel with the trace.
     */
    private static final String SPAN_TAG_FIELDKEY = "fieldKey";
    private static final String SPAN_TAG_VALUE = "value";
    /**
     * 可见性策略参数名
     */
    private static final String POLICY = "policy";
    /**
     * Key of the visibility flag in the header setVisible action payload; oldsetVisible also uses
     * it as the name of the client visible state it fetches.
     */
    private static final String VISIBLE = "visible";
    
	/**字段key*/
    private String fieldKey;
    /**实体key*/
    private String entryKey; // 字段所在的分录，对于实体主字段，为null.
    /**
     * Key of the grid control that hosts the entry; getEntryGrid and setMustInput use it instead
     * of entryKey whenever it is not blank.
     */
    private String entryControlKey;

    /**实体内字段对应的属性*/
    @SdkInternal
    protected IDataEntityProperty prop;

    /**FlatField 属性*/
    private boolean flatField;
    
    /**若回写有异常，把异常信息放在这*/
    @SdkInternal
    protected String postErrorMessage;

    /**
     * 设置用户修改的脏数据的过滤器
     */
    public Set<String> getFilterKeys() {
        // Builds a new set on every call holding only this control's key, so a caller may modify
        // it without affecting the control.
        Set<String> set = new HashSet<>();
        set.add(this.getKey());
        return set;
    }

    /**
     * 控件往后台端回写值
     *
     * @param value 值
     */
    public void postBack(Object value, int rowIndex, int parentRowIndex) {
        // The base postDataCheck accepts every value; the exception message comes from
        // postErrorMessage, which nothing in this class assigns.
        if (!postDataCheck(value)) {
            KDBizException e= new KDBizException(BosErrorCode.variableNotValid, postErrorMessage);
            Map<String,Object> tags =new HashMap<>(2);
            tags.put(SPAN_TAG_FIELDKEY,getFieldKey());
            tags.put(SPAN_TAG_VALUE,value);
            // The tracer records the failure with the field key and value tags; the explicit throw
            // after it makes sure the method stops here even if the tracer call returns normally.
            EntityTracer.throwException(SPAN_TYPE_FIELDEDIT,"postBack",null, e ,tags);
            throw e;
        }
        // 字段锁定后不能设置值
        if (!checkEditFieldStatus()) {
            // The message is localized and formatted with getDisplayName, so a caption changed at
            // runtime through setCaption is what the user sees.
            KDBizException e = new KDBizException(BosErrorCode.variableNotValid,
                            String.format(
                                ResManager.loadKDString("无法修改锁定字段%s的值。", "FieldEdit_0", BOS_FORM_METADATA, new Object[0]),
                                getDisplayName()));
            Map<String,Object> tags =new HashMap<>(2);
            tags.put(SPAN_TAG_FIELDKEY,getFieldKey());
            tags.put(SPAN_TAG_VALUE,value);
            EntityTracer.throwException(SPAN_TYPE_FIELDEDIT,"postBack",null, e ,tags);
            throw  e;

        }
        // Reached only when both checks pass; the value is written through the view's model at the
        // given row and parent row.
        view.getModel().setValue(this.getFieldKey(), value, rowIndex, parentRowIndex);
    }

    @KSMethod
    @SimplePropertyAttribute    
    public String getFieldKey() {
    	// Lazily defaults to the control key. Once copied, fieldKey no longer follows later
    	// changes to key.
    	if (fieldKey == null) {
    		fieldKey = this.key;
    	}
		return fieldKey;
	}
    
    /**
     * True whenever fieldKey differs from key. Because the field is read directly, a control whose
     * getFieldKey was never called still has a null fieldKey and reports true.
     */
    public boolean shouldSerializeFieldKey() {
    	return !key.equals(fieldKey);
    }
    
    public void setFieldKey(String key) {
		this.fieldKey = key;
	}

    /**
     * 取绑定参数。数据绑定接口，由视图调用。
     * 
     * @param bctx
     */
    @Override
    public void bindData(BindingContext bctx) {
        // Order matters: the raw value is read first, then desensitized (which may also push
        // privacy state to the client), then replaced by the mask if the field is unreadable. The
        // mask therefore wins over any desensitized text.
        Object v = getBindingValue(bctx);
        EntityTraceSpan span = null;
        try {
            // Spans are opened only in realtime tracing mode; the finally block closes whichever
            // span was opened, even when the traced call throws.
            if(EntityTracer.isRealtime()){
                span = EntityTracer.create(SPAN_TYPE_FIELDEDIT, "getDesensitizeValue", EntityTraceHint.getHintDisLinkAPM());
            }
            v = getDesensitizeValue(bctx, v);
        }finally {
            if(span != null){
                span.close();
            }
        }

        boolean canRead = true;
        EntityTraceSpan spanCanRead = null;
        try {
            if(EntityTracer.isRealtime()){
                spanCanRead = EntityTracer.create(SPAN_TYPE_FIELDEDIT, "canRead", EntityTraceHint.getHintDisLinkAPM());
            }
            canRead = canRead();
        } finally{
            if(spanCanRead != null){
                spanCanRead.close();
            }
        }
        // A locale value is masked with a LocaleValue so the client still receives the same kind
        // of value.
        if (!canRead) {
            if (v instanceof ILocaleValue) {
                v = new LocaleValue("******");
            } else {
                v = "******";
            }
        }
        // Both the desensitize step and the permission step above run before this check. prop is
        // normally already cached by the getProperty call inside getFieldValue, so it is null here
        // only when there is no view or the field key is blank.
        if (prop == null) { //没有对应属性时不绑定
            return;
        }
        IDataEntityType propParentType = prop.getParent();
        // Entry-table fields are written into the grid cell at the binding row index; header
        // fields set the control's "v" property.
        if (propParentType instanceof EntryType) {
            EntryGrid grid = getEntryGrid();
            this.clientViewProxy.setEntryFieldValue(grid, getKey(), bctx.getRowIndex(), v);
        } else {
            this.clientViewProxy.setFieldProperty(this.getKey(), "v", v);
        }
    }

    /**
     * 获取脱敏值
     * 
     * @param bctx
     * @param v
     * @return
     */
    protected Object getDesensitizeValue(BindingContext bctx, Object v) {
        // The value changes only when the field supports desensitization, the current binding is
        // desensitized, and the strategy is not PLAINTEXT. For any desensitizable field, privacy
        // state is pushed to the client on every bind, with both flags false when no masking
        // applies, so a field that was locked is unlocked again.
        IDataEntityProperty property = getDesensitizeProperty();
        if (property == null){
            return v;
        }
        if (isDesensitizeField()) {
            boolean isDesensitizedState = false;//是否刷新脱敏状态
            boolean canShowDetail = false;//本地脱敏是否显示查看明文操作
            if (isDesensitized(bctx)) {
            	String strategy = PrivacyCenterUtils.getDesensitizeStrategy(property, "FORM", this.getModel().getDataEntity());
            	// Worked cases: CLICKVIEW masks the value, shows the lock on a header field and
            	// allows viewing detail. Any other non-PLAINTEXT strategy masks and locks without
            	// detail. PLAINTEXT leaves the value and both flags false.
            	if(!"PLAINTEXT".equals(strategy)){
                    v = getDesensitizeValue(v);
                    //分分录内字段回传时不显示锁，锁状态根据是否有权限和值判断
                    if (!(property.getParent() instanceof EntryType)) {
                        isDesensitizedState = true;
                    }
                    if("CLICKVIEW".equals(strategy)){
                        canShowDetail = true;
                    }
                } 
            }
            // The entry branch goes through the three-argument setEntryDesensitizedState, which
            // also sends the clear value to the client when a real row is unlocked.
            if (StringUtils.isEmpty(this.getEntryKey())) { // 非分录
                this.setDesensitizedState(bctx, isDesensitizedState, canShowDetail);
            } else { // 分录
            	this.setEntryDesensitizedState(bctx, isDesensitizedState, canShowDetail);
            }
        }
        return v;
    }

    /**
     * 取得当前字段的binding值
     * @param bctx
     * @return
     */
    public Object getBindingValue(BindingContext bctx) {
        // Override point for controls whose bound value differs from the raw property value; the
        // base simply delegates.
        return getFieldValue(bctx);
    }

    /**
     * 取得字段值
     * @param bctx
     * @return
     */
    protected Object getFieldValue(BindingContext bctx) {
        // Returns null when no property can be resolved; otherwise reads from the binding's data
        // entity, which is the row object for entry fields.
        IDataEntityProperty property = getProperty();
        if (property == null){
            return null;
        }
        return property.getValue(bctx.getDataEntity());
    }

    /**
     * 取字段对应的属性
     *
     * @return
     */
    @KSMethod
    public IDataEntityProperty getProperty() {
    	// Without a view there is no model to ask, so null is returned and nothing is cached.
    	if (view == null)
    		return null;
        // The property is resolved from the view's IDataModel service once and kept in prop. A
        // blank field key leaves prop null, so the lookup is retried on the next call.
        if (this.prop == null && StringUtils.isNotBlank(this.getFieldKey())) {
            this.prop = ((IDataModel) view.getService(IDataModel.class)).getProperty(this.getFieldKey());
        }
        return this.prop;
    }

    /**
     * 控件所在实体的key
     * 对应于EntryControl的entryName
     *
     * @return
     */
    @KSMethod
    public String getEntryKey() {
        return entryKey;
    }


    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @KSMethod
    public String getEntryControlKey() {
        return entryControlKey;
    }

    public void setEntryControlKey(String entryControlKey) {
        this.entryControlKey = entryControlKey;
    }

    /**
     * Entry-bound controls look up their grid by entryControlKey first and then by entryKey. Other
     * controls use the name of the property's parent entity, which requires prop to be resolved
     * already.
     */
    protected EntryGrid getEntryGrid() {
        EntryGrid grid = null;
        if (this.entryKey != null) {
        	if (StringUtils.isNotBlank(entryControlKey)) {
        		grid = (EntryGrid) view.getControl(this.getEntryControlKey());
        	}
        	// Used when entryControlKey is blank or does not name a control in the view.
        	if (grid == null)
				grid = (EntryGrid) view.getControl(this.entryKey);
		}
        else {
			grid = (EntryGrid) view.getControl(prop.getParent().getName());
		}
        return grid;
    }

    /**
     * 设置字段的可见性
     * @param enable
     */
    public void setVisible(String policy,boolean enable) {
    	// A blank policy defaults to "s"; the enable and visibility methods below all apply the
    	// same default.
    	if (StringUtils.isBlank(policy)) {
			policy = "s";
		}
        // The property must be resolvable here, because its parent type chooses between the entry
        // path and the header path.
        IDataEntityProperty property = getProperty();
        IDataEntityType propParentType = property.getParent();
        // Entry fields send one visible-state entry (policy "o", key list "k", flag "vi")
        // addressed to the entry. Header fields queue a setVisible action carrying policy, flag
        // and a one-element key array.
        if (propParentType instanceof EntryType) {
            Map<String, Object> fieldMap = new HashMap<>();
            List<String> keys = new ArrayList<>(1);
            keys.add(key);
            fieldMap.put("o", policy);
            fieldMap.put("k", keys);
            fieldMap.put("vi", enable);
            this.clientViewProxy.setVisibleState(this.entryKey, fieldMap);
        } else {
        	Map<String, Object> visableMap = new HashMap<>();
        	visableMap.put(POLICY, policy);
            visableMap.put(VISIBLE,enable);
            visableMap.put("keys", new String[] {this.getKey()});
            this.clientViewProxy.addAction("setVisible", visableMap);
        }
    }
    
    /**
     * Updates a nested client visibility structure. It is a list of policy maps {o, v}, where each
     * v is a list of field maps {k, vi}. The method finds or creates the policy map and then the
     * field map for this key, sets vi, and sends the whole list back. Example: [{o:"s", v:[{k:"a",
     * vi:true}]}] with key "b", policy "s", false becomes [{o:"s", v:[{k:"a", vi:true}, {k:"b",
     * vi:false}]}].
     */
    public void oldsetVisible(String policy,boolean enable) {
    	if (StringUtils.isBlank(policy)) {
    		policy = "s";
    	}
    	IDataEntityProperty property = getProperty();
    	IDataEntityType propParentType = property.getParent();
    	if (propParentType instanceof EntryType) {
    		List<Map<String,Object>> visibleState =(List<Map<String,Object>>) this.clientViewProxy.getVisibleState(VISIBLE);
    		Map<String,Object> policyMap = null;
    		// With no client state yet, a new list is seeded with an empty policy map for this
    		// policy, which the loop below then finds.
    		if (visibleState == null) {
    			visibleState=new ArrayList<Map<String,Object>>();
    			policyMap = new HashMap<String,Object>();
    			policyMap.put("o", policy);
                policyMap.put("v", new ArrayList<>());
                visibleState.add(policyMap);
			}
    		// Only the first policy map whose "o" equals the policy is used.
    		for (Map<String, Object> map : visibleState) {
    			String oString = (String)map.get("o");
    			if (StringUtils.equals(oString, policy)) {
    				policyMap = map;
    				break;
    			}
			}
            // Adds a new policy map when the existing state holds none for this policy.
            if (policyMap == null) {
                policyMap = new HashMap<String,Object>();
                policyMap.put("o", policy);
                policyMap.put("v", new ArrayList<>());
                visibleState.add(policyMap);
            }
            // A policy map without a "v" list gets an empty one, so the search below always has a
            // list to scan.
            List<Map<String,Object>> keys = (List<Map<String, Object>>) policyMap.get("v");
            Map<String,Object> fieldMap = null;
            if (keys == null) {
                keys = new ArrayList<>();
                policyMap.put("v", keys);
            }
            for (Map<String, Object> map : keys) {
                String kString = (String)map.get("k");
                if (StringUtils.equals(kString, key)) {
                    fieldMap = map;
                    break;
                }
            }
            // A field seen for the first time under this policy gets its own map, appended to the
            // list.
            if (fieldMap == null) {
                fieldMap = new HashMap<String,Object>();
                fieldMap.put("k", key);
                keys.add(fieldMap);
            }
            // vi is overwritten on every call, so the latest call for a key and policy wins.
            fieldMap.put("vi", enable);
            // The complete structure, not just this field's entry, goes to the entry control's
            // visible method.
            this.clientViewProxy.invokeControlMethod(this.entryKey, "visible", visibleState);
    	}else{
    		Map<String, Object> visableMap = new HashMap<>();
        	visableMap.put(POLICY, StringUtils.isNotBlank(policy)?policy:"");
            visableMap.put(VISIBLE,enable);
            visableMap.put("keys", new String[] {this.getKey()});
            this.clientViewProxy.addAction("setVisible", visableMap);
    	}
    }
    
    /**
     * Entry fields send one lock-state map with policy "o", key "k", row "r" and the enable value
     * in "l", addressed to the entry. Header fields queue a setEnable action, where row is not
     * used.
     */
    @KSMethod
    public void setEnable(String policy,boolean enable,int row) {
    	if (StringUtils.isBlank(policy)) {
			policy = "s";
		}
    	IDataEntityProperty property = getProperty();
    	IDataEntityType propParentType = property.getParent();
    	if (propParentType instanceof EntryType) { // 在分录中
    		Map<String,Object> fieldMap = new HashMap<String,Object>();
			fieldMap.put("o", policy);
			fieldMap.put("k", this.key);
			fieldMap.put("r", row);
			fieldMap.put("l", enable);
    		this.clientViewProxy.setLockState(this.entryKey, fieldMap);
    		
    	}else{
    		Map<String,Object> enableMap = new HashMap<String,Object>();
			enableMap.put("policy", policy);
			enableMap.put("enable", enable);
			enableMap.put("keys", new String[] { this.getKey() });
			this.clientViewProxy.addAction("setEnable", enableMap);
    	}
    	
    }
    
    /**
     * Mirrors oldsetVisible on the client "lock" state: a list of policy maps {o, v}, where each v
     * lists field maps {k, l, r}. After finding or creating this field's map, the row is added and
     * the whole structure is sent to the entry control's lock method.
     */
    @KSMethod
    public void oldsetEnable(String policy,boolean enable,int row) {
    	if (StringUtils.isBlank(policy)) {
			policy = "s";
		}
    	IDataEntityProperty property = getProperty();
    	IDataEntityType propParentType = property.getParent();
    	if (propParentType instanceof EntryType) { // 在分录中
    		List<Map<String,Object>> lockState =(List<Map<String,Object>>) this.clientViewProxy.getLockState("lock");
    		Map<String,Object> policyMap = null;
    		if (lockState == null) {
    			lockState=new ArrayList<Map<String,Object>>();
    			policyMap = new HashMap<String,Object>();
    			policyMap.put("o", policy);
                policyMap.put("v", new ArrayList<>());
                lockState.add(policyMap);
			}
    		for (Map<String, Object> map : lockState) {
    			String oString = (String)map.get("o");
    			if (StringUtils.equals(oString, policy)) {
    				policyMap = map;
    				break;
    			}
			}
    		
    		 // Adds a policy map when the fetched state holds none for this policy.
    		 if (policyMap == null) {
                 policyMap = new HashMap<String,Object>();
                 policyMap.put("o", policy);
                 policyMap.put("v", new ArrayList<>());
                 lockState.add(policyMap);
             }
    		 List<Map<String,Object>> keys = (List<Map<String, Object>>) policyMap.get("v");
             Map<String,Object> fieldMap = null;
             if (keys == null) {
                 keys = new ArrayList<>();
                 policyMap.put("v", keys);
             }
             // Only the first field map whose "k" equals this key is reused.
             for (Map<String, Object> map : keys) {
                 String kString = (String)map.get("k");
                 if (StringUtils.equals(kString, key)) {
                     fieldMap = map;
                     break;
                 }
             }
             // l is set to the negation of enable only when the field map is first created; later
             // calls for the same key add rows but leave l unchanged.
             if (fieldMap == null) {
                 fieldMap = new HashMap<String,Object>();
                 fieldMap.put("k", key);
                 fieldMap.put("l", !enable);
                 fieldMap.put("r", new ArrayList<>());
                 keys.add(fieldMap);
             }
             // A field map lacking its "r" list gets a new empty list before the row is added.
             List<Integer> rows = (List<Integer>) fieldMap.get("r");
             if (rows == null) {
            	 rows = new ArrayList<Integer>();
            	 fieldMap.put("r", rows);
			}
             // Rows are appended without de-duplication. Calling twice for row 3 gives r = [3, 3].
             rows.add(row);
    		 this.clientViewProxy.invokeControlMethod(this.entryKey, "lock", lockState);
    	}else{
    		 Map<String,Object> enableMap = new HashMap<String, Object>();
             enableMap.put(POLICY, StringUtils.isNotBlank(policy)?policy:"");
             enableMap.put("enable", enable);
             enableMap.put("keys", new String[] {this.getKey()});
             this.clientViewProxy.addAction("setEnable", enableMap);
    	}
    	
       
    }

    /**
     * 设置字段的显示文本
     *
     * @param text
     */
    @KSMethod
    public void setText(String text) {
        // Uses the view's IClientViewProxy service rather than the clientViewProxy field to set
        // the "text" property.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(this.getKey(), "text", text);
    }

    /**
     * 设置字段是否必填
     * @param value 是否必填
     */
    @KSMethod
    public void setMustInput(boolean value) {
        // Header fields and card-entry fields update control metadata directly. Grid entry fields
        // instead set the "mi" column editor property on the grid control, preferring
        // entryControlKey over entryKey.
        if (this.entryKey != null) {
            if (this.getEntryGrid() instanceof CardEntry) {
                setMustInputClient(value);
            } else if (StringUtils.isNotBlank(entryControlKey)) {
                this.clientViewProxy.invokeControlMethod(this.entryControlKey, "setColEditorProp", this.getKey(), "mi",
                    value);
            } else {
                this.clientViewProxy.invokeControlMethod(this.entryKey, "setColEditorProp", this.getKey(), "mi", value);
            }
        } else {
            setMustInputClient(value);
        }
    }

    /**
     * Writes "mi" both on the control and inside its "item" editor map, so the control and its
     * editor receive the same required flag.
     */
    private void setMustInputClient(boolean value) {
        Map<String, Object> prop = new HashMap<>(1);
        prop.put("mi", value);
        Map<String, Object> editor = new HashMap<>(1);
        editor.put("mi", value);
        prop.put("item", editor);
        view.updateControlMetadata(this.getKey(), prop);
    }

    /**
     * Same two-level metadata shape as setMustInputClient, carrying the "fu" flag.
     */
    public void setFireEvtUp(boolean value) {
        Map<String, Object> prop = new HashMap<>(1);
        prop.put("fu", value);
        Map<String, Object> editor = new HashMap<>(1);
        editor.put("fu", value);
        prop.put("item", editor);
        view.updateControlMetadata(this.getKey(), prop);
    }

    /**
     * 设置字段的标题
     * 如果字段在分录中，设置header，如果字段在单据头，设置caption属性
     */
    @KSMethod
    public void setCaption(LocaleString caption) {
        // Entry fields change the column header through setColProp; header fields change the
        // caption metadata.
        if (this.entryKey != null) {
            this.clientViewProxy.invokeControlMethod(this.entryKey, "setColProp", this.getKey(), "header", caption);
        } else {
            Map<String, Object> prop = new HashMap<>(1);
            prop.put("caption", caption);
            view.updateControlMetadata(this.getKey(), prop);
        }
        // The caption is also cached in client meta state so getDisplayName returns it later.
        this.clientViewProxy.setControlMetaState(getCaptionCacheKey(), "disn", caption);
    }
    
    /**
     * Builds the caption cache key as key + ".disn"; for key "qty" this is "qty.disn".
     */
    private String getCaptionCacheKey() {
        return new StringBuilder().append(key).append(".").append("disn").toString();
    }

    /**
     * 设置字段焦点
     *
     * @param focus
     */
    @KSMethod
    public void setFocus(boolean focus) {
        // Like setText, this goes through the view's IClientViewProxy service.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(this.getKey(), "focus", focus);
    }

    /**
     * Builds at most one filter from the field's current header value. The filter map holds
     * one-element lists under FieldName, Value and Compare.
     */
    public List<Map<String, List<Object>>> getDefaultFilters(){
        List<Map<String, List<Object>>> defaultFilterList = new ArrayList<>();
        // Entry fields produce no filter, so an empty list is returned.
        if (getProperty().getParent() instanceof EntryType) {
            return defaultFilterList;
        }
        Map<String, List<Object>> commonFilter = new HashMap<>();
        List<Object> compareList = new ArrayList<>();
        // The property must implement IFieldHandle for this cast; it supplies the default compare
        // type.
        compareList.add(((IFieldHandle) getProperty()).getDefaultCompareTypeId());
        List<Object> nameList = new ArrayList<>();
        nameList.add(getFieldKey());
        List<Object> valueList = new ArrayList<>();
        valueList.add(getModel().getValue(getFieldKey()));
        commonFilter.put("FieldName", nameList);
        commonFilter.put("Value", valueList);
        commonFilter.put("Compare", compareList);
        defaultFilterList.add(commonFilter);
        return defaultFilterList;
    }

    @SimplePropertyAttribute
    public boolean isFlatField() {
        return flatField;
    }

    public void setFlatField(boolean isFlatField) {
        this.flatField = isFlatField;
    }

    /**
     * Hook checked first in postBack; returning false rejects the posted value.
     */
    protected boolean postDataCheck(Object value) {
        return true;
    }

    /**
     * Adds a new row to quick-add entries only, and only when this field is the entry's key field
     * and the edit reaches the last row.
     */
    protected void addNewLineIfKeyField(int size, int rowIndex) {
        IDataEntityProperty property = getProperty();
        IDataEntityType propParentType = property.getParent();
        if (propParentType instanceof EntryType) {
            EntryType parent = (EntryType) propParentType;
            // Entries without quick-add never get automatic rows.
            if (!parent.isQuickAdd()) {
                return;
            }
            EntryGrid grid = getEntryGrid();
            IDataModel model = view.getService(IDataModel.class);
            int rowCount = model.getEntryRowCount(parent.getName());
            String keyField = parent.getKeyField();
            // Example: rowCount 5, rowIndex 4, size 1 gives 5 >= 5, so one row is created.
            // rowIndex 2, size 1 gives 3 < 5, so nothing happens. At most one row is added per
            // call whatever size is.
            if (rowIndex + size >= rowCount && StringUtils.isNotBlank(keyField) && keyField.equals(property.getName())) {
                model.createNewEntryRow(parent.getName());
            }
        }
    }
    
    /**
     * 检查字段是否处于锁定状态
     *
     * @return 检查结果
     */
    public boolean checkEditFieldStatus() {
        // Returns true when the field may be edited.
        boolean checkCanEdit = true;
        Integer lock = getLockIntegerVal();
        // Setting the system property checkfieldlock to anything other than "true" turns the lock
        // check off, and the field always counts as editable.
        if (!"true".equals(System.getProperty("checkfieldlock", "true"))) {
            return checkCanEdit;
        }
        try {
            // The status starts from the form show parameter. It is replaced by a status cached on
            // the client, or failing that by the bill's status field value. The value -1 means
            // there is no status.
            int status = getView().getFormShowParameter().getStatusValue();
            BillStatusProp statusProp = null;
            // 前台缓存了状态值时优先使用，否则取单据状态字段的值
            Map<String, Object> metaStatusMap = this.clientViewProxy.getControlMetaState("status");
            if (metaStatusMap != null && metaStatusMap.containsKey("status")) {
                Object staObj = metaStatusMap.get("status");
                if (staObj instanceof Integer) {
                    status = ((Integer)staObj).intValue();
                }
            } else {
                // Only bill entities with a non-blank status key provide a status property to
                // read.
                MainEntityType mainEntityType = getModel().getDataEntityType();
                if (mainEntityType instanceof BillEntityType) {
                    String billStatusKey = ((BillEntityType) mainEntityType).getBillStatus();
                    if (StringUtils.isNotBlank(billStatusKey)) {
                        statusProp = (BillStatusProp) mainEntityType.getProperty(billStatusKey);
                    }
                }
                if (statusProp != null) {
                    String dbStatus = (String) statusProp.getValue(getModel().getDataEntity());
                    // A bill whose status field is empty (a new one) keeps the form's status.
                    if (dbStatus != null) {
                        status = convertStatus(dbStatus);
                    }
                }
            }
            // Per-field lock information cached on the client under the field key.
            Map<String, Object> controlMetaState = this.clientViewProxy.getControlMetaState(getFieldKey());
            // An entry field with a status is checked against the lock bitmask only when the
            // client has no cached state for it; with cached state it stays editable.
            if (status != -1) { // 有状态字段
                if (getProperty() != null && getProperty().getParent() instanceof EntryType) {
                    if (controlMetaState == null) {
                        // Bit number status of lock marks the status as locked. Example: lock 4
                        // (binary 100) and status 2 give 4 & 4 = 4, so the field is not editable;
                        // status 1 gives 0, so it is editable.
                        checkCanEdit = (lock & (1 << status)) <= 0;
                    }
                } else {
                    // Header fields use an explicit lockControl flag first, returned as is, then a
                    // cached "l" bitmask, then the view-status rule, and finally the lock value.
                    if (controlMetaState != null && controlMetaState.containsKey("lockControl")) {
                        checkCanEdit = ((Boolean)controlMetaState.get("lockControl")).booleanValue();
                    } else if (controlMetaState != null && controlMetaState.containsKey("l")) {
                        // The cached "l" value must be an Integer; any other type raises an
                        // exception, which the catch below turns into the default result.
                        Integer lockVal = (Integer) controlMetaState.get("l");
                        // 状态从0开始，实际对应的是二进制的第一位(这里说的第一位是从右向左数，例如二进制1000，其第一位就是1，第二位是0)
                        // 这里就是单据状态对应的二进制的第几位需要向左移动几位
                        checkCanEdit = (lockVal & (1 << status)) <= 0;
                    } else {
                        // 在查看状态下，字段锁定
                        if (status == BillOperationStatus.VIEW.getValue()) {
                            // In view status a header field is always locked unless cached client
                            // state has already decided.
                            checkCanEdit = false;
                        } else if (!ObjectUtils.isEmpty(lock)) {
                            // Both arms test bit number status: for status 3, (1 << 1) << 2 = 8 =
                            // 1 << 3. A lock value of 0 or null leaves the field editable.
                            checkCanEdit = ((lock & (status == 0 ? (1 << 0) : ((1 << 1) << (status - 1)))) <= 0);
                        }
                    }
                }
            } else {
                // Without a status, only an explicit lockControl flag can lock the field.
                if (controlMetaState != null && controlMetaState.containsKey("lockControl")) {
                    checkCanEdit = ((Boolean)controlMetaState.get("lockControl")).booleanValue();
                }
            }
        } catch (Exception e) {

        }
        // Any exception raised in the try block is swallowed, so the result is whatever
        // checkCanEdit held at that point, which is true unless a lock decision was already made.
        return checkCanEdit;
    }

    /**
     * Maps the status field's letter codes and the matching status names to BillOperationStatus
     * values. Each letter shares its branch with one name; for example "B" and "submit" both give
     * SUBMIT.
     */
    private int convertStatus(String status) {
        int result = 0;
        switch (status) {
        case "A":
        case "new":
            result = BillOperationStatus.ADDNEW.getValue();
            break;
        case "edit":
            result = BillOperationStatus.EDIT.getValue();
            break;
        case "view":
            result = BillOperationStatus.VIEW.getValue();
            break;
        case "B":
        case "submit":
            result = BillOperationStatus.SUBMIT.getValue();
            break;
        case "C":
        case "audit":
            result = BillOperationStatus.AUDIT.getValue();
            break;
        // Unrecognized strings return 0.
        default:
            break;
        }
        return result;
    }

    /**
     * 字段是可读
     * @return
     */
    protected boolean canRead() {
        // Fields are readable unless the user's field-control rule lists this field key as
        // unreadable.
        boolean canRead = true;
        Boolean skipCheck = getView().getFormShowParameter().getCustomParam("skipCheckFieldRule");
        // Once set on the form show parameter, this flag makes every later call return true at
        // once.
        if (skipCheck != null && skipCheck) {
            return canRead;
        }
        // The rule is computed once and stored as a model context variable, so later calls on the
        // same model reuse it instead of asking the permission service again.
        FieldControlRule frule = (FieldControlRule) getView().getModel()
            .getContextVariable("fieldControlRule");//获取当前字段权限控制规则
        // The lookup uses the current user, the form's business app and the entity name.
        if (frule == null) {
            long userId = RequestContext.get().getCurrUserId();//当前用户id
            String mainOrg = getModel().getDataEntityType().getMainOrg();//当前单据的组织
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            EntityType entityType = getModel().getDataEntityType();//单据数据类型
            FieldControlRules fieldControlRules =
                permissionService.getFieldControlRules(userId, CoreShowFormHelper.getBizAppId(getView().getFormShowParameter()), entityType.getName());//查出的字段权限规则
            // With no rules for the user, the skip flag is set so later checks on this form return
            // true immediately.
            if (fieldControlRules == null) {
                getView().getFormShowParameter().getCustomParams().put("skipCheckFieldRule", true);
                return canRead;
            }

            // Missing permission-control settings are passed on as empty dimension strings.
            MainEntityType dataEntityType = getModel().getDataEntityType();
            PermissionControlType permissionControlType =
                (null == dataEntityType) ? null : dataEntityType.getPermissionControlType();
            String dimension = (null == permissionControlType) ? "" : permissionControlType.getDimension();
            String dataDimensionField =
                (null == permissionControlType) ? "" : permissionControlType.getDataDimensionField();
            DynamicObject dyn = getModel().getDataEntity();
            DynamicObjectCollection doc = new DynamicObjectCollection();
            doc.add(dyn);
            FieldControlRules2RuleReq req =
                new FieldControlRules2RuleReq(doc, fieldControlRules, mainOrg, dimension, dataDimensionField);
            PermRes<Map<String, FieldControlRule>> fieldControlRuleMapPermRes = permissionService.fieldControlRules2RuleMap(req);//转换为字段规则
            Map<String, FieldControlRule> fieldControlRuleMap = fieldControlRuleMapPermRes.getData();//获取字段规则
            // The rule map is keyed by the string form of the data entity's primary key.
            frule = fieldControlRuleMap.get(String.valueOf(dyn.getPkValue()));
            // A missing rule or an empty unreadable list also sets the skip flag, so nothing is
            // cached and later calls return true.
            if (null == frule || null == frule.getCanNotReadFields() || frule.getCanNotReadFields().isEmpty()) {
                getView().getFormShowParameter().getCustomParams().put("skipCheckFieldRule", true);
                return canRead;
            }
            // Cached only when there is at least one unreadable field.
            getView().getModel().putContextVariable("fieldControlRule", frule);
        }
        // The comparison uses getFieldKey, not the control key.
        if(frule.getCanNotReadFields().contains(getFieldKey())){//如果该字段在不可读字段中
            canRead = false;
        }
        return canRead;
    }

    /**
     * 判断该字段是否是可脱敏字段
     * @return
     */
    public boolean isDesensitizeField() {
        // The answer depends on the current language, the "FORM" scene and the current data
        // entity.
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(SPAN_TYPE_FIELDEDIT, "isDesensitizeField",
                        EntityTraceHint.getHintDisLinkAPM());
            }
            IDataModel dataModel = this.getModel();
            IDataEntityProperty property = this.getDesensitizeProperty();
            // Without a model or a property the field never counts as desensitizable.
            if (dataModel == null || property == null) {
                return false;
            }
            return PrivacyCenterUtils.isDesensitizeField(property, Lang.get().toString(),
                    "FORM", dataModel.getDataEntity());
        } finally {
            if (span != null) {
                span.close();
            }
        }

    }

    /**
     * 判断该字段是否脱敏
     * @param bctx 可以为空
     * @return
     */
    public boolean isDesensitized(BindingContext bctx) {
        // Returns true (masked) unless a rule below or a cached "isprivacy" value of false says
        // otherwise.
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(SPAN_TYPE_FIELDEDIT, "isDesensitized",
                        EntityTraceHint.getHintDisLinkAPM());
            }
            IDataEntityProperty property = this.getDesensitizeProperty();
            // Without a binding context there is no row or entity to judge, so false is returned.
            if (property == null || bctx == null) {//基础资料字段根据bctx 去判断
                return false;
            }
            if (!isDesensitizeField()) {
                return false;
            }
            boolean isCopy = false;
            //非基础资料字段在非表单视图新增时不脱敏
            if(!(this instanceof BasedataPropEdit)){
                // Fields that are not BasedataPropEdit controls are never masked while a form
                // whose model type is not "form" is in ADDNEW status.
                String modelType = getModelType();
                if (modelType != null &&!"form".equals(modelType)) {
                    if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
                        return false;
                    }
                }
            }
            
            // Entry rows look up their privacy state under "entryKey.pk.fieldKey". Example: entry
            // "items", row pk 1001, field "phone" gives "items.1001.phone". A sub-entry row whose
            // parent pk is 55 gives "items.1001.phone.55".
            Map<String, Object> viewState = null;
            IDataEntityType entity = property.getParent();
            // A row index of -1 skips the lookup, so viewState stays null and the field counts as
            // masked.
            if ((entity instanceof EntryType) && (bctx.getDataEntity() instanceof DynamicObject)) {
                if (bctx.getRowIndex() != -1) {
                    DynamicObject dObj = (DynamicObject) bctx.getDataEntity();
                    Object pkValue = getPkValue(dObj);
                    String modelType = getModelType();
                    // In "form" models, new rows have no primary key yet, so the row index stands
                    // in for it, and the parent's seq stands in for a missing parent key.
                    if(bctx.getRowIndex() != -1 && pkValue== null && "form".equals(modelType)){//表单插件返回的新增行数据没有主键 取rowindex
                        pkValue = bctx.getRowIndex();
                    }
                    if (pkValue != null) {
                        String key = this.getEntryKey() + "." + pkValue + "." + this.getKey();
                        // The parent is checked to be a DynamicObject before it is cast for its
                        // key.
                        if (entity instanceof SubEntryType) {
                            if (((DynamicObject) bctx.getDataEntity()).getParent() instanceof DynamicObject) {
                                if (((DynamicObject) bctx.getDataEntity()).getParent() instanceof DynamicObject) {
                                    Object entryPK = getPkValue(
                                            (DynamicObject) ((DynamicObject) bctx.getDataEntity()).getParent());
                                    if(bctx.getRowIndex() != -1 && entryPK== null && "form".equals(modelType)){//表单插件返回的新增行数据没有主键 取rowindex
                                        entryPK = ((DynamicObject) ((DynamicObject) bctx.getDataEntity()).getParent()).get("seq");
                                    }
                                    key = key + "." + entryPK;
                                }
                            }
                        }
                        // State cached for this row by setEntryDesensitizedState.
                        viewState = this.clientViewProxy.getControlMetaState(key);//设置分录行的脱敏信息

                    } 
                    // In non-form models, a row with no cached state that was not loaded from the
                    // database is treated as unmasked, and its unlocked state is pushed to the
                    // client right away. isCopy is always false here.
                    if (viewState == null && modelType != null && !"form".equals(modelType)) {
                            boolean isFromDataBase = ((DynamicObject) bctx.getDataEntity()).getDataEntityState().getFromDatabase();
                            if (!isCopy && !isFromDataBase) {
                                // 不在前台缓存设置该字段表示数据不脱敏
                                this.setEntryDesensitizedState(bctx, false, false);
                                return false;
                            }
                    }
                }
            }else{
                this.key = this.getKey();
                viewState = this.clientViewProxy.getControlMetaState(this.key);
            }
            // Only an explicit false under "isprivacy" turns masking off; missing state or a
            // missing key keeps the field masked.
            boolean isDesensitize = true;//默认脱敏
            if (viewState != null) {
                // Header fields reach this point with state read under the control key.
                if (Boolean.FALSE.equals(viewState.get("isprivacy"))) {
                    isDesensitize = Boolean.FALSE;
                }
            }

            return isDesensitize;
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * 根据脱敏策略获取脱敏后的值
     * @param clearText
     * @return
     */
    public Object getDesensitizeValue(Object clearText) {
        // Without a model or a property the input is returned unchanged.
        IDataEntityProperty property = this.getDesensitizeProperty();
        if (this.getModel() == null || property == null) {
            return clearText;
        }
        // Array elements are replaced in place, so the caller's array itself holds masked values
        // afterwards.
        if (clearText instanceof Object[]) {
            for (int i = 0; i < ((Object[]) clearText).length; i++) {
                ((Object[]) clearText)[i] = PrivacyCenterUtils.getDesensitizeValue(property, Lang.get().toString(),
                        "FORM", this.getModel().getDataEntity(), ((Object[]) clearText)[i]);
            }
        } else {
            // For combo fields, a non-null value is first turned into the combo item looked up by
            // name, and that item is what gets masked.
            if (clearText != null && (property instanceof ComboProp)) {
                clearText = ((ComboProp) property).getItemByName((String) clearText);
            }
            clearText = PrivacyCenterUtils.getDesensitizeValue(property, Lang.get().toString(),
                    "FORM", this.getModel().getDataEntity(), clearText);
        }
        return clearText;

    }

    /**
     * Override point choosing which property drives the privacy decisions; the base uses the bound
     * property.
     */
    protected IDataEntityProperty getDesensitizeProperty() {
        return this.getProperty();
    }

    /**
     * 根据行号(分录)或者数据包(非分录)获取数据进行解密
     * @param rowIndex 分录行号
     */
    public void getPlainText(Integer rowIndex) {
        // For an empty entry, bctx stays null and the private getPlainText returns false, so
        // nothing is sent.
        BindingContext bctx = null;
        // Entry fields take the entity at rowIndex as their binding entity; header fields bind the
        // main entity with the given index.
        if (this.getEntryKey() != null) {//分录
            DynamicObjectCollection coll = this.getModel().getEntryEntity(this.getEntryKey());
            if (coll != null && !coll.isEmpty()) {
                DynamicObject dynamicObject = coll.get(rowIndex);
                bctx = new BindingContext(dynamicObject.getDataEntityType(), dynamicObject, rowIndex);
            }
        } else {//非分录取主数据包的值
            bctx = new BindingContext(this.getModel().getDataEntity(), rowIndex);
        }
        // Stops when permission is refused or there is nothing to read, leaving the client state
        // locked.
        if (!this.getPlainText(bctx, true)) {
            return;
        }
        // The entry reset passes autoGetPlainText false because the clear value has just been
        // sent; otherwise it would be sent a second time.
        if (this.getEntryKey() != null) {//分录
            // 获取明文后恢复为非脱敏状态
            this.setEntryDesensitizedState(bctx, false, false, false);
        } else {//非分录
            this.setDesensitizedState(bctx, false, false);
        }
    }

    /**
     * @param bctx
     * @return whether the clear text was sent: false without data or without the decrypt permission
     */
    private boolean getPlainText(BindingContext bctx, boolean checkPermission) {
        // Returns false when there is no binding context or no privacy property.
        IDataEntityProperty property = this.getDesensitizeProperty();
        if (bctx == null || property == null) {
            return false;
        }
        try {
            // 校验解密权限
            if (checkPermission) {
                // The terminal type reported to the decrypt-permission check is "MOBILE" for
                // mobile views and "PC" otherwise.
                String operateTerminal;
                if (getView() instanceof IMobileView) {
                    operateTerminal = "MOBILE";
                } else {
                    operateTerminal = "PC";
                }
                if (this.getModel() != null) {
                    PrivacyCenterUtils.checkDecryptPermission(property, "FORM",
                            operateTerminal, this.getModel().getDataEntity());
                }
            }
        } catch (KDException e) {
            // Only the privacy error code becomes a user notification with a false result; any
            // other KDException propagates.
            if (PrivacyDataConstant.ERRORCODE.equals(e.getErrorCode())) {
                this.getView().showErrorNotification(e.getMessage());
                return false;
            } else {
                throw e;
            }
        }
        // getBindingValue bypasses desensitization, so the client receives the stored value.
        Object clearVal = this.getBindingValue(bctx);
        int rowIndex = bctx.getRowIndex();
        sendSetPlainText(clearVal, rowIndex);
        return true;

    }

    /**
     * Always sends the clear value when a real row is unlocked.
     */
    private void setEntryDesensitizedState(BindingContext bctx, boolean isDesensitize, boolean canShowDetail) {
        this.setEntryDesensitizedState(bctx, isDesensitize, canShowDetail, true);
    }

    /**
     * 设置分录行的显示状态<br>
     * @param bctx
     * @param isDesensitize
     * @param autoGetPlainText 仅取消脱敏时有效，如果传false,则不执行getPlainText方法
     */
    private void setEntryDesensitizedState(BindingContext bctx, boolean isDesensitize, boolean canShowDetail, boolean autoGetPlainText) {
        // Updates the privacy state of one entry row. When the row index is -1, the column or card
        // editor flags are refreshed instead.
        int rowIndex = bctx.getRowIndex();
        String entryKey = this.getEntryKey();
        String fldKey = this.getKey();

        // Row -1 means the column as a whole: card entries update the editor's "item" metadata,
        // and grids set the column editor "privacy" property.
        if (rowIndex == -1) {
            Map<String, Object> map = new HashMap<String, Object>(3);
            map.put("isprivacy", isDesensitize);
            map.put("canshowdetail", canShowDetail);
            // rowIndex为-1时刷新表头（分录）或卡片编辑器的脱敏状态
            if (this.getEntryGrid() instanceof CardEntry) {
                Map<String, Object> editor = new HashMap<String, Object>(1);
                editor.put("privacy", map);
                Map<String, Object> prop = new HashMap<String, Object>(1);
                prop.put("item", editor);
                view.updateControlMetadata(this.getKey(), prop);
            } else {
                this.clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", fldKey, "privacy", map);
            }
        }
        // The binding entity must be a DynamicObject; the row key is built as in isDesensitized.
        DynamicObject dObj = (DynamicObject) bctx.getDataEntity();
        Map<String, Object> entryField = null;
        Object pkValue = getPkValue(dObj);
        String modelType = getModelType();
        // Same form-model fallback as in isDesensitized: row index for a missing pk, parent seq
        // for a missing parent pk.
        if(bctx.getRowIndex() != -1 && pkValue== null && "form".equals(modelType)){//表单插件返回的新增行数据没有主键 取rowindex
            pkValue = bctx.getRowIndex();
        }
        // A row without a usable key gets no cached state.
        if (pkValue != null) {
            String key = this.getEntryKey() + "." + pkValue + "." + this.getKey();
            // The sub-entry test here uses the binding's entity type, whereas isDesensitized uses
            // the property's parent type.
            if (bctx.getEntityEntityType() instanceof SubEntryType) {
                if (((DynamicObject) bctx.getDataEntity()).getParent() instanceof DynamicObject) {
                    if (((DynamicObject) bctx.getDataEntity()).getParent() instanceof DynamicObject) {
                        Object entryPkValue = getPkValue(
                                (DynamicObject) ((DynamicObject) bctx.getDataEntity()).getParent());
                        if(bctx.getRowIndex() != -1 && entryPkValue== null && "form".equals(modelType)){//表单插件返回的新增行数据没有主键 取rowindex
                            entryPkValue = ((DynamicObject) ((DynamicObject) bctx.getDataEntity()).getParent()).get("seq");
                        }
                        key = key + "." + entryPkValue;
                    }
                }
            }
            // The previous state is read before the new isprivacy flag is stored under the same
            // key.
            entryField = this.clientViewProxy.getControlMetaState(key);
            this.clientViewProxy.setControlMetaState(key, "isprivacy", isDesensitize);
        }
        if (entryField == null) {
            entryField = new HashMap<String, Object>(3);
        }

        // Unlocking a real row sends its clear value straight away unless the caller has already
        // done so.
        if (autoGetPlainText && !isDesensitize && rowIndex != -1) {
            this.getPlainText(bctx, false);
        }

        if (Boolean.valueOf(isDesensitize).equals(entryField.get("isprivacy"))) {
            return;
        }
    }

    /**
     * 设置字段的显示状态
     * 
     * @param bctx
     * @param isDesensitize
     */
    public void setDesensitizedState(BindingContext bctx, boolean isDesensitize, boolean canShowDetail) {
        // Header fields send an updateControlMetadata action only in "form" models, when the
        // client has no cached state, or when the flag changes. Example: cached true and called
        // with true in another model type sends nothing; called with false, it sends the action
        // and caches false.
        if (StringUtils.isEmpty(this.getEntryKey())) {// 非分录
            String fldKey = this.getKey();
            Map<String, Object> viewState = this.clientViewProxy.getControlMetaState(fldKey);
            // "form" models always resend, whatever is cached.
            if ("form".equals(getModelType()) || viewState == null // 前台没有取过该值
            || !Boolean.valueOf(isDesensitize).equals(viewState.get("isprivacy"))) {//锁状态发生变化
                Map<String, Object> map = new HashMap<String, Object>(3);
                map.put("isprivacy", isDesensitize);
                map.put("canshowdetail", canShowDetail);
                Map<String, Map> privacyMap = new HashMap<String, Map>(3);
                privacyMap.put("privacy", map);
                Map<String, Object> ctl = new HashMap<String, Object>(3);
                ctl.put("item", privacyMap);
                List<Object> paras = new ArrayList<Object>(6);
                paras.add(fldKey);
                paras.add(ctl);
                this.clientViewProxy.addAction("updateControlMetadata", paras);
                // 缓存脱敏状态
                this.clientViewProxy.setControlMetaState(fldKey, "isprivacy", isDesensitize);

            }
        } else {
            this.setEntryDesensitizedState(bctx, isDesensitize, canShowDetail);
        }
    }

    /**
     * 通知前台设置字段的明文
     * @param clearVal
     * @param rowIndex
     */
    private void sendSetPlainText(Object clearVal, int rowIndex) {
        // Entry fields call setPlainText on the entry control with a one-element fieldstates list
        // {v, r, k}. Header fields call it on their own control with {v}.
        Map<String, Object> data = new HashMap<String, Object>(6);
        String key = null;
        // The row index only matters for entry fields.
        if (this.getEntryKey() != null) {//分录字段
            key = this.getEntryKey();
            List<Map<String, Object>> fieldstates = new ArrayList<Map<String, Object>>(3);
            Map<String, Object> fieldState = new HashMap<String, Object>(6);
            fieldState.put("v", clearVal);
            fieldState.put("r", rowIndex);
            fieldState.put("k", this.getKey());
            fieldstates.add(fieldState);
            data.put("fieldstates", fieldstates);
        } else {//非分录字段
            // Header fields address the control by its key.
            key = this.key;
            data.put("v", clearVal);
        }
        this.clientViewProxy.invokeControlMethod(key, "setPlainText", data);
    }

    /**
     * Returns the primary key only if it is a non-zero Long or a non-empty String. Every other
     * case, including other numeric types, returns null, and callers then fall back to the row
     * index in form models.
     */
    private Object getPkValue(DynamicObject dObj) {
        Object ret = null;
        Object pk = dObj.getPkValue();
        // A Long 0 counts as no key.
        if (pk instanceof Long && ((Long) pk).longValue() != 0L) {
            ret = pk;
        }
        if ((pk instanceof String) && StringUtils.isNotEmpty(((String) pk))) {
            ret = pk;
        }

        return ret;
    }

    /**
     * Returns null when the view, its show parameter or its form config is missing, so model-type
     * checks elsewhere treat that case as not "form".
     */
    private String getModelType() {
        String modelType = null;
        if (this.getView() != null && this.getView().getFormShowParameter() != null
            && this.getView().getFormShowParameter().getFormConfig() != null) {
            modelType = this.getView().getFormShowParameter().getFormConfig().getModelType();
        }
        return modelType;
    }

    /**
     * Configured caption; getDisplayName may override it with a runtime caption or the property's
     * display name.
     */
    private LocaleString displayName;

    @SimplePropertyAttribute
    public LocaleString getDisplayName() {
        // Priority: caption cached by setCaption, then the configured name, then the property's
        // display name.
        LocaleString displayName = this.displayName;
        // Without a client proxy, the configured value is returned as is, even if null or empty.
        if (clientViewProxy != null) {
            Map<String, Object> controlMetaState = clientViewProxy.getControlMetaState(getCaptionCacheKey());
            if (controlMetaState != null && controlMetaState.get("disn") instanceof Map) {
                displayName = LocaleString.fromMap((Map<String, Object>)controlMetaState.get("disn"));
            } else if (displayName == null || StringUtils.isEmpty(displayName.toString())) {
                // The property's name is used only when no configured caption has text.
                if (getProperty() != null) {
                    displayName = getProperty().getDisplayName();
                }
            }
        }
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

}
