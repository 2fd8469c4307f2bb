/*
 * Drives a flex field: its sub-fields are worked out, through FlexService, from the basedata
 * record held in a related field, then turned into a flex entity type, a flex data model per row
 * and client control metadata. Opening the panel stores the current row in the page cache and
 * builds that row's model. Closing it saves the model through FlexService and writes back an id
 * plus a JSON map of sub-field values, then releases the cached models. In entry grids the
 * sub-fields can also be split into their own grid columns with a row-by-row lock state.
 */
package kd.bos.form.field;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.CreateFlexMetaArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.nameversion.NameVersionService;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.flex.FlexService;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.form.field.events.ShowFlexEditEvent;
import kd.bos.form.field.events.ShowFlexEditListener;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.form.flex.FlexFormMetaUtils;
import kd.bos.form.flex.FlexSplitColsCache;
import kd.bos.form.flex.FlexSplitColumn;
import kd.bos.form.flex.IFlexBasedataService;
import kd.bos.form.flex.IFlexEdit;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.FlexControlMetaPreRenderEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class FlexEdit extends TextEdit implements IFlexEdit, ICloseCallBack {
	/**
	 * Looks up the flex type by this control's flex type id. If that type names no service class,
	 * a plain AbstractFlexBasedataService is returned. Otherwise the named class is registered by
	 * name and instantiated, so a new service object is built on each call; createFlexControlMeta
	 * uses it to adjust control items.
	 */
	public IFlexBasedataService getFlexBasedataService() {
		FlexType flexType = FlexEntityMetaUtils.getFlexType(getFlexTypeId());
		
		if(StringUtils.isBlank(flexType.getBasedataService())) {
			return new AbstractFlexBasedataService();
		}
		
		Class<?> cls = TypesContainer.getOrRegister(flexType.getBasedataService());
		return TypesContainer.createInstance(cls);
	}
	
	private static final Log log = LogFactory.getLog(FlexEdit.class);
	private static final String SPAN_TYPE_PLUGIN = "plugin";
	/**
	 * Flex type id set from the control metadata; it selects the FlexType and is passed into every
	 * flex entity type and metadata lookup.
	 */
	int flexTypeId;
	/**
	 * Filled lazily by getRelateBasedataProp and kept for the life of the control.
	 */
	private BasedataProp refBaseProp;
	/**
	 * Most recently built flex model. It is passed back into createFlexModel as the model to reuse
	 * or replace, and releaseFlexModel sets it to null so getFlexModel() rebuilds it.
	 */
	private IDataModel flexModel;
	private boolean basedataShowFrequent;
	private boolean batchInput;
	/**
	 * 是否存在父子域
	 */
	private boolean isNeedSplit;
	/**
	 * Lazily deserialized by splitUnlock from the page cache entry written by splitShow, then kept
	 * for later binds.
	 */
	private FlexSplitColsCache flexSplitColsCache = null;
	/**
	 * Memo of flex entity types per basedata record, keyed by entity name plus primary key;
	 * transient, so it is not serialized with the control.
	 */
	private transient Map<ParentBDValue, MainEntityType> flexTypes = new HashMap<>();
	/**
	 * The listener lists start as null and are created on the first add, so every reader checks
	 * for null first.
	 */
	protected List<ShowFlexEditListener> showFlexEditListeners;
	protected List<FlexControlMetaPreRenderListener> flexControlMetaPreRenderListeners;

	protected List<BasedataEditListener> baseDataEditListeners;
	
	private static final String FLEX_EDIT = "FlexEdit";
	
	/**
	 * Suffix of the page cache key that holds the comma-separated row indexes whose flex model has
	 * already been filled, for example "0,3".
	 */
	private static final String SUF_INITFLEXMODEL = "__initflexmodel";

	/**
	 * Listeners run in showFlexEdit after the row's model is built; any of them can cancel the
	 * event so the panel is not shown.
	 */
	@KSMethod
	public void addShowFlexEditListener(ShowFlexEditListener listener) {
		if (this.showFlexEditListeners == null) {
			this.showFlexEditListeners = new ArrayList();
		}
		this.showFlexEditListeners.add(listener);
	}

	/**
	 * Listeners run in createFlexControlMeta after the basedata service, and receive the same
	 * items list, so their edits go into the metadata that is sent.
	 */
	@KSMethod
	public void addFlexControlMetaPreRenderListener(FlexControlMetaPreRenderListener listener) {
		if (this.flexControlMetaPreRenderListeners == null) {
			this.flexControlMetaPreRenderListeners = new ArrayList();
		}
		this.flexControlMetaPreRenderListeners.add(listener);
	}

	/**
	 * Resolves the flex sub-controls for the current row, re-fetches each live control from the
	 * view by its key, and adds the listener. Only basedata, assistant and org sub-controls take
	 * it; other kinds are skipped. When the row has no basedata, or its basedata uses no flex
	 * properties, the list is empty and nothing is registered.
	 */
	@KSMethod
	public void registerBeforeF7SelectListener(BeforeF7SelectListener listener) {
		List<Control> list = getFlexControls();
		for(Control control : list) {
			if(control instanceof BasedataFlexEdit) {
				BasedataFlexEdit ctl = (BasedataFlexEdit)this.getView().getControl(control.getKey());
				ctl.addBeforeF7SelectListener(listener);
			}
			else if(control instanceof AssistantFlexEdit) {
				AssistantFlexEdit ctl = (AssistantFlexEdit)this.getView().getControl(control.getKey());
				ctl.addBeforeF7SelectListener(listener);
			}
			else if(control instanceof OrgFlexEdit) {
				OrgFlexEdit ctl = (OrgFlexEdit)this.getView().getControl(control.getKey());
				ctl.addBeforeF7SelectListener(listener);
			}
		}
	}
	
	/**
	 * Listeners stored here are called by getBindingBaseDataByListener while a value is bound, and
	 * can replace the display and search properties.
	 */
	@KSMethod
	public void addBaseDataEditListener(BasedataEditListener listener) {
		if (this.baseDataEditListeners == null) {
			this.baseDataEditListeners = new ArrayList();
		}
		this.baseDataEditListeners.add(listener);
	}

	/**
	 * Same walk as registerBeforeF7SelectListener, but it adds a basedata edit listener to each
	 * basedata, assistant or org sub-control of the current row.
	 */
	@KSMethod
	public void registerBaseDataEditListeners(BasedataEditListener listener) {
		List<Control> controls = getFlexControls();
		for(Control control : controls) {
			if(control instanceof BasedataFlexEdit) {
				BasedataFlexEdit ctl = (BasedataFlexEdit)this.getView().getControl(control.getKey());
				ctl.addBasedataEditListener(listener);
			}
			else if(control instanceof AssistantFlexEdit) {
				AssistantFlexEdit ctl = (AssistantFlexEdit)this.getView().getControl(control.getKey());
				ctl.addBasedataEditListener(listener);
			}
			else if(control instanceof OrgFlexEdit) {
				OrgFlexEdit ctl = (OrgFlexEdit)this.getView().getControl(control.getKey());
				ctl.addBasedataEditListener(listener);
			}
		}
	}
	
	/**
	 * 获取弹性域类型id
	 * 
	 * @return 弹性域类型ID
	 */
	@KSMethod
	@SimplePropertyAttribute
	public int getFlexTypeId() {
		return flexTypeId;
	}

	/**
	 * 设置弹性域类型id
	 * 
	 * @param flexTypeId
	 *            弹性域类型ID
	 */
	public void setFlexTypeId(int flexTypeId) {
		this.flexTypeId = flexTypeId;
	}

	/** 设置弹性域字段是否批量录入	    
	 * @param batchInput
	 */
	public void setBatchInput(boolean batchInput) {
		this.batchInput = batchInput;
	}
	
	/**
	 * 获取弹性域字段是否批量录入
	 * @return
	 */
	@KSMethod
	@SimplePropertyAttribute(name="FlexBatchInput")
	public boolean getBatchInput(){
		return batchInput;
	}

	/**
	 * 获取是否显示常用弹性域
	 * 
	 * @return
	 */
	@SimplePropertyAttribute(name = "ShowFrequent")
	public boolean isBasedataShowFrequent() {
		return basedataShowFrequent;
	}

	/**
	 * 设置是否显示常用弹性域
	 * 
	 * @param isBasedataShowFrequent
	 *            是否显示常用弹性域
	 */
	public void setBasedataShowFrequent(boolean isBasedataShowFrequent) {
		basedataShowFrequent = isBasedataShowFrequent;
	}

	/**
	 * 是否存在父子域
	 * @return
	 */
	@SimplePropertyAttribute(name = "NeedSplit")
	@DefaultValueAttribute("false")
	public boolean isNeedSplit() {
		return isNeedSplit;
	}

	/**
	 * 设置是否存在父子域
	 * @param isNeedSplit
	 *
	 */
	public void setNeedSplit(boolean isNeedSplit) {
		this.isNeedSplit = isNeedSplit;
	}

	/**
	 * Overrides the text edit post-back with no action, so a value posted from the client does not
	 * change the field here; the field changes through saveFlexData, setFlexFieldValue and
	 * closedCallBack.
	 */
	@Override
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
	}

	@Override
	public void click() {

		// Before-click listeners can cancel opening the panel, and the panel opens only on
		// non-mobile views. The click event is fired in every case, even when opening was
		// cancelled.
		BeforeClickEvent e = new BeforeClickEvent(this);
		fireBeforeClick(e);
		if (!e.isCancel() && isServerSideOpen()) {
			this.showFlexEdit();
		}

		ClickEvent ev = new ClickEvent(this);
		this.fireClick(ev);
	}

	/**
	 * Opens the panel read-only from a view-detail request. On non-mobile views only.
	 */
	public void viewDetail(Map<String, Object> param) {
		if (isServerSideOpen()) {
			// For an entry field the row from "rowKey" is made the current entry row first,
			// because showFlexEdit reads the current row.
			if(isEntryProperty(getProperty())) {
				// 分录中打开，将行号更新到分录中
				int rowIndex = (int) param.get("rowKey");
				this.getModel().setEntryCurrentRowIndex(getProperty().getParent().getName(), rowIndex);			
			}
			
			// Passing true adds the lock entry to the client metadata, so every sub-field cell
			// opens locked.
			this.showFlexEdit(true);
		}		
	}

	/**
	 * Opens a modal batch-input form for the current row. The row is stored in the page cache so
	 * getFlexModel() picks the same row, and the row's flex model is built before the form opens.
	 * Nothing happens when the row has no basedata. The form is passed the control key, page id,
	 * current field value and item metadata; its result comes back to closedCallBack under action
	 * "batchInput".
	 */
	public void batchInput(){
		int rowIndex=getCurrentRowIndex();
		IPageCache pageCache = getView().getService(IPageCache.class);
		pageCache.put("FlexEdit_CurrentIndex", String.valueOf(rowIndex));
		String baseKey=getRelateBasedataProp().getName();
		DynamicObject baseData =(DynamicObject) getModel().getValue(baseKey,rowIndex);
		if(baseData == null){
			return;
		}

		List<Long> flexPropertyIds=getBasedataUsedFlexProperties(baseData);
		createShowFormFlexModel(baseData,rowIndex,flexPropertyIds);

		DynamicObject flexFieldData=(DynamicObject) getModel().getValue(this.getFieldKey(),rowIndex);
		
		// A row with no flex value passes an empty string as the current value instead of null.
		Object value=flexFieldData == null ? "" : flexFieldData.get("value");

		FormShowParameter para = new FormShowParameter();
		para.setShowTitle(false);
		// 批量录入
		para.setFormId("bos_flex_batchinput");

		// 设置表单大小
		int size = flexPropertyIds.size(), width, height;
		// The form size follows the number of flex properties. Up to 4 fit one column: 3
		// properties give 290 wide and 3*66+20+100 = 318 high. Up to 8 use two columns: 7 give
		// ceil(3.5) = 4 rows, so 4*66+120 = 384 high and 550 wide. More than 8 use a fixed 560 by
		// 384.
		if (size <= 4) {
			// 一列，每行高度66
			width = 290;
			height = size * 66 + 20 + 100;
		} else if (size <= 8) {
			// 两列，每行高度66
			width = 550;
			height = (int)Math.ceil(size / 2.0) * 66 + 20 + 100;
		} else {
			// 固定大小
			width = 560;
			height = 384 ;

		}
		StyleCss css = new StyleCss();
		css.setWidth(width + "px");
		css.setHeight(height + "px");

		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);

		Map<String, Object> map = new HashMap<>();
		map.put("flexTypeId", this.getFlexTypeId());
		map.put("flexEditKey", this.getKey());
		map.put("appId", getModel().getDataEntityType().getAppId());
		map.put("pageId", getView().getPageId());
		map.put("flexEditValue", value);
		map.put("flexEditDisplayName",getProperty().getDisplayName().getLocaleValue());
		map.put("flexPropertyIds", flexPropertyIds);
		Map<String, Object> metaMap=createFlexControlMeta(baseData, flexPropertyIds);
		// The client metadata nests its controls as items[0].items; only that inner list is passed
		// to the form.
		List<Map<String, Object>> items=(List<Map<String, Object>>)((Map<String, Object>)((List<?>)metaMap.get("items")).get(0)).get("items");
		map.put("flexPropertyMapList",items);
		para.setCustomParams(map);
		
		// 关闭回调，返回后将值保存到弹性域字段中
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setActionId("batchInput");
		closeCallBack.setControlKey(this.getKey());
		para.setCloseCallBack(closeCallBack);

		this.getView().showForm(para);
	}
	
	/**
	 * 获取弹性域基础资料过滤条件
	 * @param controlKey key
	 * @param actionKey 操作
	 * @throws IOException
	 */
	public void getFlexItemFilter(String controlKey,String actionKey)throws IOException {

		// APM调用链
		try (EntityTraceSpan span = EntityTracer.create(FLEX_EDIT,"getFlexItemFilter", EntityTraceHint.getHintDisLinkAPM())) {
			if(span.isRealtime()) {
				span.addTag("controlKey", controlKey);
				span.addTag("actionKey", actionKey);
			}
			BasedataEdit basedataEdit = this.getFlexControl(controlKey);
			ListFilterParameter listFilterParameter = basedataEdit.createAndSetListShowParameter("click").getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			List<String> listStr = new ArrayList<>();
			qFilters.forEach(x -> {
						listStr.add(x.toSerializedString());
					});

			String actionResult = JSONUtils.toString(listStr);
			clientViewProxy.addAction(actionKey,actionResult);
			if(span.isRealtime()) {
				span.addTag("actionResult", actionResult);
			}
		}
	}
	
	/**
	 * Writes the data ids returned by the batch form into the entry. The basedata record and all
	 * returned flex data are loaded in batch first, so the setValue calls below find them already
	 * loaded.
	 */
	private void batchInputCallBack(IDataModel model,List<Long> dataIds, FlexProp property, int rowIndex) {
		DynamicObject baseData = (DynamicObject) model.getValue(property.getBasePropertyKey(), rowIndex);

		BasedataEntityType baseDataType = (BasedataEntityType) baseData.getDataEntityType();
		Long baseDataId = (Long) baseData.get("id");
		model.loadReferenceDataBatch(baseDataType, new Object[] { baseDataId });
		model.loadReferenceDataBatch(property.getFlexDataType(), dataIds.toArray()); // 预加载引用数据
		// When the page cache flag is "true", the writes are wrapped in beginInit/endInit and the
		// entry is refreshed once at the end, instead of the view reacting to each setValue.
		boolean updateView = "true".equals(getView().getPageCache().get("BOS.flexBatchInputUpdateView"));

		if (updateView) {
			model.beginInit();
		}
		// The first id goes into the original row. Each later id goes into a row inserted from the
		// current position, and that row gets the same basedata id, because a new row starts with
		// an empty basedata field.
		int currentRow = rowIndex;
		for (Long dataId : dataIds) {
			if(currentRow != rowIndex)
			{
				//插入新行后，需要将新行的基础资料字段也赋值
				currentRow = model.insertEntryRow(this.getEntryKey(), currentRow);	
				model.setValue(property.getBasePropertyKey(), baseDataId, currentRow);
			}
			
			model.setValue(property.getName(), dataId, currentRow);
		    currentRow++;
		}
		//选中最后录入的行
		int focusRow=(currentRow != rowIndex) ? currentRow-1 : rowIndex;
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl(this.getEntryKey());
		entryGrid.selectRows(focusRow);

		if (updateView) {
			model.endInit();
			this.getView().updateView(getEntryKey());
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Handles the return of both the batch form and the single flex form. The row is the
		// current row of the field's parent entity.
		IDataModel model = this.view.getService(IDataModel.class);
		FlexProp property = (FlexProp) this.getProperty();
		IDataEntityType propParentType = property.getParent();
		int rowIndex = model.getEntryCurrentRowIndex(property.getParent().getName());

		String actionId=e.getActionId();
		if("batchInput".equals(actionId)){
			// A null result means the batch form returned no ids, and nothing is written.
			List<Long> dataIds=(List<Long>)e.getReturnData();
			if(dataIds == null) {
				return;
			}
			batchInputCallBack(model, dataIds, property, rowIndex);
		}else{
			// Other callbacks return a single flex data id as an Integer. It is written to the
			// current row for an entry field, or to the header field otherwise.
			Integer flexDataId = (Integer)e.getReturnData();
			if (propParentType instanceof EntryType) {
				model.setValue(property.getName(), flexDataId, rowIndex);
			} else {
				model.setValue(property.getName(), flexDataId);
			}
		}
	}

	@Override
	public void bindData(BindingContext bctx) {
		// The base text binding runs first; bindFlexData then only acts when the row has no
		// basedata.
		super.bindData(bctx);

		this.bindFlexData(bctx);
	}

	@Override
	public Object getBindingValue(BindingContext bctx) {
		// The flex entity type comes from the per-record memo in getFlexEntityType. splitUnlock
		// runs on every bind so that the lock state of split columns follows the row being bound.
		FlexProp flexProp = (FlexProp) this.getProperty();
		MainEntityType flexEntityType = this.getFlexEntityType((DynamicObject) bctx.getDataEntity());

		//控制分录中分割列的锁定状态
		splitUnlock(bctx);

		// FlexProp builds the bound value itself and calls back twice: once to load each
		// referenced basedata through getBaseData, and once so the edit listeners can change the
		// display and search properties.
		return flexProp.getValue(flexEntityType, (DynamicObject) bctx.getDataEntity(),
				(type,value)->getBaseData(type,value,bctx),
				(v, bindValue)->this.getBindingBaseDataByListener(v,bindValue)
				);
	}

	/**
	 * One event object is shared by all listeners, so a later listener sees what an earlier one
	 * set. A non-blank display property replaces bindValue[1], and a non-blank edit search
	 * property replaces bindValue[2]. Each listener call is wrapped in a plugin trace span.
	 */
	private void getBindingBaseDataByListener(Object v,Object[] bindValue){
		if (this.baseDataEditListeners != null) {
			AfterBindingDataEvent evt = new AfterBindingDataEvent(this, v);
			for(BasedataEditListener listener : baseDataEditListeners) {
				try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName() +".afterBindingData")) {
					listener.afterBindingData(evt);
				}
			}
			if(StringUtils.isNotBlank(evt.getDisplayProp()))
			{
				bindValue[1]=evt.getDisplayProp();
			}
			if(StringUtils.isNotBlank(evt.getEditSearchProp()))
			{
				bindValue[2]=evt.getEditSearchProp();
			}
		}
	}

	/**
	 * Returns null for any type that is not a basedata type. Otherwise it may first swap the
	 * master id for an org-specific primary key, then loads the record either directly or through
	 * the binding context's flex value formatter, and applies name version control.
	 */
	protected DynamicObject getBaseData(DynamicObjectType basedataEntityType,Object masterId,BindingContext ctx ) {
		if(!(basedataEntityType instanceof BasedataEntityType)) {
			return null;
		}
		// 启用了个人扩展
        if(Boolean.getBoolean( "flex.personal.enable")){
            Object currentOrg = getMainOrg(ctx);
            if(currentOrg != null){
                // getMasterIdToPK returns one single-entry map per record, org value to id. The
                // first map holding the current org's id supplies the primary key; when none
                // matches, the master id is kept.
                Object[] pks = getMasterIdToPK((BasedataEntityType)basedataEntityType,masterId);
                if(pks != null && pks.length > 0){
                    for(Object pk : pks){
                        Map<Object,Object> map = (Map<Object,Object>)pk;
                        Object currentPk = map.get(((DynamicObject)currentOrg).get("id"));
                        // 当前组织下存在对应数据
                        if(currentPk != null){
                            masterId = currentPk;
                            break;
                        }
                    }
                }
            }
        }

		FlexValueFormatter flexValueFormatter = ctx.getFlexValueFormatter();

		if (flexValueFormatter == null) {
			return loadReferenceData(basedataEntityType,masterId);
		} else {
			// With a formatter, the flex data id and the sub-field key are taken from the field's
			// current value. The JSON value map is scanned for an entry whose value equals the
			// master id, and the last matching key wins. Both stay null when the field holds no
			// DynamicObject.
			Object flexValue = getFieldValue(ctx);
			String flexId = null;
			String flexField = null;
			if(flexValue instanceof DynamicObject) {
				flexId = ((DynamicObject)flexValue).get("id").toString();
				Map<String, String> flexMaps = (Map<String, String>)SerializationUtils.fromJsonString(((DynamicObject)flexValue).get("value").toString(),Map.class);
				for(Map.Entry<String,String> flexMap : flexMaps.entrySet())
				{	
					if(masterId.equals(flexMap.getValue())){
						flexField =  flexMap.getKey();
					}
				}
			}
			DynamicObject data = flexValueFormatter.getFlexData(flexId,flexField,masterId,(BasedataEntityType)basedataEntityType );
			return loadReferenceData(basedataEntityType,data);
		}
	}

	/**
	 * Applies name version control to a record that is already loaded. When the type is under name
	 * version control and the model's version control field holds a Date, the version valid on
	 * that date is returned; in all other cases the record is returned unchanged.
	 */
	private DynamicObject loadReferenceData(DynamicObjectType dt, DynamicObject data){
		if(data != null && NameVersionService.getInstance().enableNameVersionControl(dt.getName())) {
			//获取生效日期字段名称
			String versionControl = getModel().getDataEntityType().getVersionControl();
			if(StringUtils.isNotBlank(versionControl)) {
				//获取生效日期
				Object date = getModel().getValue(versionControl);
				if(date instanceof Date) {
					return NameVersionService.getInstance().getNameVersionData(data, (Date)date);
				}

			}
		}
		return data;
	}
	/**
	 * 加载基础资料数据
	 * @param pkValue
	 * @return
	 */
	@SdkInternal
	protected DynamicObject loadReferenceData(DynamicObjectType dt,Object pkValue) {
		DynamicObject data = getModel().loadReferenceData(dt,pkValue);
		if(data != null && NameVersionService.getInstance().enableNameVersionControl(dt.getName())) {
			//获取生效日期字段名称
			String versionControl = getModel().getDataEntityType().getVersionControl();
			if(StringUtils.isNotBlank(versionControl)) {
				//获取生效日期
				Object date = getModel().getValue(versionControl);
				if(date instanceof Date) {
					return NameVersionService.getInstance().getNameVersionData(data, (Date)date);
				}

			}
		}
		return data;


	}

    /**
     * Walks up from the bound entity through its DynamicObject parents and returns the main org
     * value of the first bill-type entity that has a main org property. Returns null for a null
     * context, for a non-DynamicObject entity, or when no ancestor qualifies.
     */
    private Object getMainOrg(BindingContext ctx){
        if(ctx != null && ctx.getDataEntity() instanceof DynamicObject){
            DynamicObject dataEntity = (DynamicObject)ctx.getDataEntity();
            while(dataEntity != null){
                if(dataEntity.getDataEntityType() instanceof BillEntityType){
                    BillEntityType dataEntityType = (BillEntityType)dataEntity.getDataEntityType();
                    MainOrgProp mainOrgProperty = dataEntityType.getMainOrgProperty();
                    if(mainOrgProperty != null){
                        return mainOrgProperty.getValue(dataEntity);
                    }
                }
                if(dataEntity.getParent() != null && dataEntity.getParent() instanceof DynamicObject){
                    dataEntity = (DynamicObject)dataEntity.getParent();
                }else{
                    break;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private Object[] getMasterIdToPK(BasedataEntityType basedataEntityType,Object masterId){
        String entityName = basedataEntityType.getName();
        MainOrgProp orgProp = basedataEntityType.getMainOrgProperty();
        if(orgProp == null){
            return null;
        }
        List<Object> idList = new ArrayList<>();
        QFilter[] filters = new QFilter[]{new QFilter(basedataEntityType.getMasteridPropName(),"=",masterId)};
		try(DataSet ds = getOrm().queryDataSet("FlexEdit.getMasterIdToPK", entityName, "id," + orgProp.getName(), filters, null, -1, WithEntityEntryDistinctable.get())){
            ds.forEach(row->{
                Map<Object,Object> map = new HashMap<Object,Object>();
                map.put(row.get(1), row.get(0));
				idList.add(map);
        	});
        }
        return idList.toArray();
    }
	@SdkInternal
	protected ORM getOrm(){
		return ORM.create();
	}
	@SdkInternal
    protected DynamicObjectType getSubEntityType(String entityName,String selectProperties){
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<String>(properties.length);
        for(String prop : properties){
            select.add(prop.trim());
        }
        return EntityMetadataCache.getSubDataEntityType(entityName,select);
    }
	/**
	 * 获取弹性域控件
	 */
	@Override
	public <T extends Control> T getFlexControl(String key) {
		// Uses the current entry row, or -1 for a header field.
		int rowIndex = getCurrentRowIndex();
		return (T) getFlexControl(key, rowIndex);
	}

	/**
	 * 获取弹性域控件
	 */
	@Override
	public List<Control> getFlexControls() {
		int rowIndex = getCurrentRowIndex();

		return getFlexControls(rowIndex);
	}

	@Override
	public <T extends Control> T getFlexControl(String key, int row) {
		List<Control> list = getFlexControls(row);
		String fullKey = String.format("$$%s__%s", getKey(), key);
		for (Control control : list) {
			if (fullKey.equals(control.getKey())) {
				control.setView(this.getView());
				control.setModel(this.getModel());
				return (T) control;
			}
		}
		return null;
	}

	private List<Control> getFlexControls(int rowIndex) {
		// Returns an empty list when the row has no basedata or the basedata uses no flex
		// properties; otherwise the controls are built from the form id and those property ids.
		List<Long> flexPropertyIds = baseUsedFlexPropertyIds(rowIndex);
		if (flexPropertyIds.isEmpty()) {
			return new ArrayList<>();
		}
		
		String formId = this.getView().getFormShowParameter().getFormId();
		CreateFlexMetaArgs args = getFlexMetaArgs(formId, flexPropertyIds);
		return FlexFormMetaUtils.getFlexControl(args);
	}

	/**
	 * 获取FlexEdit控件对应的弹性域模型
	 * 
	 * @return 弹性域模型
	 */
	@Override
	public IDataModel getFlexModel() {
		// A cached model is reused only when its type is not the empty type.
		if((flexModel != null) && (flexModel.getDataEntityType() != MainEntityType.Empty)) {
			return flexModel;
		}
		int rowIndex;
		// On non-mobile views the row comes from "FlexEdit_CurrentIndex", which showFlexEdit and
		// batchInput store when the panel opens. If that row differs from the current entry row
		// the mismatch is only logged, and the stored row is still used.
		if(isServerSideOpen()) {
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			
			String cacheValue = pageCache.get("FlexEdit_CurrentIndex");
			if (cacheValue == null) {
				rowIndex=getCurrentRowIndex();
			}
			else {
				rowIndex = Integer.parseInt(cacheValue);
				if (rowIndex != getCurrentRowIndex()) {
					log.error(String.format("flex debug: FlexEdit getFlexModel()  CurrentRowIndex are not equal. currentrow: %s,  getCurrentRowIndex(): %s", cacheValue, getCurrentRowIndex()));
					FlexEntityMetaUtils.outLog(FLEX_EDIT, "getFlexModel", "flex debug: FlexEdit getFlexModel()  CurrentRowIndex are not equal. ");
				}
			}
		}
		else {
			rowIndex = getCurrentRowIndex();
		}
		

		return getFlexModel(rowIndex);
	}

	/**
	 * 保存行索引对应的弹性域数据并关闭弹性域面板
	 * @param map 行索引
	 */
	public void tryCloseFlexible(Map<String, Object> map) {
		// Saves and closes only when the distributed cache holds no "<key>_isFlexEdit" entry for
		// this account and page. Otherwise it only logs, and nothing is saved or closed.
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
		
		String accountId =CacheKeyUtil.getAcctId();
		String type = String.format("%s_%s_isFlexEdit", accountId, view.getPageId());
		String isFlexEdit = (String)cache.get(type, this.getKey()+"_isFlexEdit");
		if (isFlexEdit == null) {
			int row = -1;
			// The row comes from "r" in the client map; without it, -1 is used, which addresses
			// the header field.
			if (map != null&& map.get("r") != null) {
				row = (int) map.get("r");
			} 
			// Saving comes before closing, so the data is written even when a FlexBeforeClosed
			// handler cancels the close.
			saveFlexData(row);
			closeFlexPanel(map);
			//移动端不释放页面缓存中弹性域模型
			if(isServerSideOpen()) 
			{
				release();
			}
		}
		else {
			FlexEntityMetaUtils.outLog(FLEX_EDIT, "tryCloseFlexible", "flex debug: FlexEdit tryCloseFlexible()  pop-up form is not closed. ");
		}
		
	}

	/**
	 * 释放弹性域控件缓存
	 */
	@Override
	public void release() {
		// Drops the cached flex models. For entry fields either only the rows listed in the
		// initialised-rows entry are removed, or a model is built and released for every row,
		// depending on FlexEntityMetaUtils.isFlexCacheRelease. A header field releases row -1.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		if(isEntryProperty(this.getProperty())) 
		{
			if (FlexEntityMetaUtils.isFlexCacheRelease()) {
				releaseFlexModelNew();
			}
			else {
				int rowCount = this.getModel().getEntryRowCount(getProperty().getParent().getName());
				Map<String, String> map = new HashMap<>(16);
				for (int i = 0; i < rowCount; ++i) {
					releaseFlexModel(i);
				}
				if (map.size() > 0) {
					pageCache.put(map);
				}
			}
		}
		else
		{
			releaseFlexModel(-1);
		}
		// Removing the initialised-rows list makes the next getFlexModel(row) fill each row's
		// model again from the field value.
		pageCache.remove(this.getKey()+SUF_INITFLEXMODEL);
	}

	/*
	 * 释放新缓存方式的flexmodel
	 */
	private void releaseFlexModelNew() {
		// Releases only the rows recorded when their models were filled, so rows never opened are
		// not touched.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String initRows=	pageCache.get(this.getKey()+SUF_INITFLEXMODEL);
		if(StringUtils.isNotBlank(initRows)) {
			String[] rowindexes=initRows.split(",");
			releaseFlex(rowindexes);
		}
	}

	/*
	 * 释放弹性域缓存
	 */
	private void releaseFlex(String[] rowindexes) {
		// Each cache key is "<account>.<key>__<row>.<pageId>", matching the entity type name
		// "<key>__<row>" given to per-row flex models; for key "flex1", row 2 maps to
		// "<account>.flex1__2.<pageId>" in the "formmodel" region.
		List<String> keys = new ArrayList<>(10);
		for (String row : rowindexes) {
			String entityTypeName = this.key + "__" + row;
			String cacheKey = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), entityTypeName, this.getView().getPageId());	
			keys.add(cacheKey);
		}
		
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
		        "formmodel", new DistributeCacheHAPolicy(true, true));
	
		cache.remove(keys.toArray(new String[keys.size()]));
		// With output logging on, every entry row is checked after the removal, and the rows whose
		// key is still present are counted and logged with the data entity's primary key. Errors
		// in this check are logged and do not fail the release.
		if(FlexEntityMetaUtils.isOutLog()) {
			String formId = this.getView().getFormShowParameter().getFormId();
			try {
				DynamicObjectCollection coll = this.getModel().getEntryEntity(this.getEntryKey());
				if(coll != null)
				{
					StringBuilder sb = new StringBuilder();
					int count = 0;
					for(int  i = 0; i < coll.size() ; i++)
					{
						String entityTypeName = this.key + "__" + i;
						String cacheKey = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), entityTypeName, this.getView().getPageId());
						if(cache.get(cacheKey) != null) {
							sb.append(i).append(",");
							count++;
						}
					}
					Object pk = this.getModel().getDataEntity().getPkValue();
					FlexEntityMetaUtils.outLog(FLEX_EDIT, "releaseFlex", String.format("%s release failed, count:%s, pk:%s", formId, count, pk));
				}
			} catch (Exception e) {
				FlexEntityMetaUtils.outLog(FLEX_EDIT, "releaseFlex", String.format("%s release outlog error:%s", formId, e.getMessage()));				
			}
		}
	}

	/*
	 * 释放弹性域
	 */
	private void releaseFlexModel(int rowIndex) {
		// Rebuilds the row's entity type with the name "<key>__<row>" so the created model
		// addresses that row's cache entry, then releases it. A row without flex properties uses
		// the empty type.
		List<Long> flexPropertyIds = baseUsedFlexPropertyIds(rowIndex);
		String formId = this.getView().getFormShowParameter().getFormId();
		MainEntityType met = MainEntityType.Empty;
		if (!flexPropertyIds.isEmpty()) {
			met = FlexEntityMetaUtils.getBasedataPropFlexEntityType(formId, this.getKey(), this.getFlexTypeId(),
					flexPropertyIds);
			met.setName(this.key + "__" + rowIndex);
		}
		IDataModel model = this.view.createFlexModel(null,met);

		model.release();
		flexModel = null;
	}

	/*
	 * 根据行获得弹性域模型
	 */
	public IDataModel getFlexModel(int rowIndex) {
		// Returns the flex model for a row, filling it from the field value only the first time
		// that row is seen. A row with no basedata or no flex properties gets a model on the empty
		// type.
		List<Long> flexPropertyIds = baseUsedFlexPropertyIds(rowIndex);
		String formId = this.getView().getFormShowParameter().getFormId();
		// 如果为空, 创建空弹性域模型
		if (flexPropertyIds.isEmpty()) {
			flexModel = this.view.createFlexModel(
					flexModel,MainEntityType.Empty);
			return flexModel;
		}

		MainEntityType met = FlexEntityMetaUtils.getBasedataPropFlexEntityType(formId, this.getKey(), this.getFlexTypeId(),
				flexPropertyIds);
		// Only mobile views name the type per row, so each row has its own cached model there.
		if (!isServerSideOpen()) {
			met.setName(this.key+ "__" + rowIndex);
		}
		flexModel = this.view.createFlexModel(flexModel,met);	
		
		// Debug output lists each property name with its org function for org properties; errors
		// while building the text are appended to it instead of being thrown.
		if(FlexEntityMetaUtils.isOutLog()) {
			DataEntityPropertyCollection properties =  met.getProperties();
			StringBuilder debugStr = new StringBuilder();
			
			try {
				for(IDataEntityProperty property : properties) {
					debugStr.append(property.getName()).append(":{");
					if(property instanceof OrgProp) {
						String func = ((OrgProp)property).getOrgFunc();
						debugStr.append("func:").append(func);
					}
					debugStr.append("}");
				}
				debugStr.append(System.lineSeparator());
			} catch (Exception e) {				
				debugStr.append("getFlexModel debug error:").append(e.getMessage());
			}

			log.info(String.format("FlexEdit - getFlexModel createFlexModel: met:%s, index:%d", debugStr.toString(), rowIndex)); 		
		}

		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String initRows = pageCache.get(this.getKey() + SUF_INITFLEXMODEL);
		// Rows already in the initialised-rows list skip the fill below, so their data is not
		// rebuilt from the field value on each call.
		boolean isInit = flexModelIsInit(rowIndex, initRows);
		if(!isInit)
		{
			flexModel.beginInit();
			Object flexValue = getModel().getValue(getFieldKey(),rowIndex);
			if(flexValue != null)
			{
				DynamicObject flexData = createFlexDataDynamicObject((DynamicObject)flexValue,met);
				flexModel.createNewData(flexData);
			}
			else	
			{
				flexModel.createNewData();
			}
			// endInit comes before updateCache so the filled data is complete when it is cached.
			flexModel.endInit();
			
			flexModel.updateCache();
			if (FlexEntityMetaUtils.isOutLog()) {
				StringBuilder errData = new StringBuilder(200);
				errData.append("pageid=").append(this.getView().getPageId()).append("--");
				errData.append("thiskey=").append(this.getKey()).append("--");
				errData.append("rowindex=").append(rowIndex).append("--");
				IDataModel model = this.view.getService(IDataModel.class);
				String baseKey = getRelateBasedataProp().getName();
				DynamicObject baseData;
				if (isEntryProperty(prop)) {

					baseData = (DynamicObject) model.getValue(baseKey, rowIndex);

				} else {
					baseData = (DynamicObject) model.getValue(baseKey);
				}
				if (baseData != null) {
					errData.append("baseDataid=").append(baseData.getPkValue()).append("--");
				}
				errData.append("flexPropertyIds=");
				for (Long flexPropertyId : flexPropertyIds) {
					errData.append(flexPropertyId).append(",");
				}
				errData.append("--");
				if(flexValue != null)
				{
					errData.append("flexValue=").append(DataEntitySerializer.serializerToString(flexValue, debugSerializerOption())).append("--");
					errData.append("flexdata=").append(DataEntitySerializer.serializerToString(flexValue, debugSerializerOption())).append("--");
				}
				errData.append("type=").append(ControlTypes.toJsonString(met)).append("--");
				errData.append("model.getDataEntityType=").append(ControlTypes.toJsonString(flexModel.getDataEntityType()));
				FlexEntityMetaUtils.outLog(FLEX_EDIT, "createFlexEdit", errData.toString());
			}			
						
			//记录已初始化的行索引，如 "0,1,2,3"
			if (StringUtils.isBlank(initRows))
			{
				pageCache.put(this.getKey()+SUF_INITFLEXMODEL, String.valueOf(rowIndex));
			}
			else
			{
				pageCache.put(this.getKey()+SUF_INITFLEXMODEL, initRows+","+rowIndex);
			}
		}
		return flexModel;
	}
	
	/**
	 * Splits the list on commas and compares each entry as an int: for "0,2" and row 2 the result
	 * is true. A blank list gives false, and a non-numeric entry throws NumberFormatException.
	 */
	private boolean flexModelIsInit(int rowIndex, String initRows) {
		boolean isInit = false;
		if (StringUtils.isNotBlank(initRows))
		{
			String[] rowindexes = initRows.split(",");
			for (String idx : rowindexes) {
				if (Integer.parseInt(idx) == rowIndex) {
					isInit = true;//已经初始化过
					break;
				}
			}
		}
		return isInit;
	}

	/**
	 * 当基础资料变更时，实例化对应的弹性域
	 * 
	 * @param baseData
	 */
	public void createFlexEdit(DynamicObject baseData,int rowIndex) {
		// Does nothing on non-mobile views; there the model is built when the panel opens instead.
		if(isServerSideOpen()) {
			return;
		}
		// With no basedata the model becomes the empty type. For an entry field sendFlexMeta then
		// sends nothing, because the data is null; for a header field it sends null metadata.
		if(baseData == null) {
			this.flexModel = this.view.createFlexModel(flexModel, MainEntityType.Empty);
			this.sendFlexMeta(null, null, rowIndex);
			return;
		}
		
		DynamicObject flexData = (DynamicObject)this.getModel().getValue(getFieldKey(),rowIndex);

		List<Long> flexPropertyIds = this.getBasedataUsedFlexProperties(baseData);
		if (flexPropertyIds.isEmpty()) {
			this.flexModel = this.view.createFlexModel(flexModel, MainEntityType.Empty);
			this.sendFlexMeta(null, null, rowIndex);
			return;
		}
		String formId = this.getView().getFormShowParameter().getFormId();
		FlexEntityType met = FlexEntityMetaUtils.getBasedataPropFlexEntityType(formId, this.getKey(), this.getFlexTypeId(),
				flexPropertyIds);
		// The per-row name "<key>__<row>" ties this model to the cache key that releaseFlex
		// removes.
		met.setName(this.key + "__" + rowIndex);
		
		this.flexModel = this.view.createFlexModel(flexModel,met);

		// 根据flexData的值重新实例化弹性域
		DynamicObject flexValueObject = createFlexDataDynamicObject(flexData, met);
		this.flexModel.beginInit();
		if (flexValueObject == null) {
			flexModel.createNewData();
		} else {
			flexModel.createNewData(flexValueObject);
		}

		flexModel.endInit();
		// 保存数据到缓存中
		flexModel.updateCache();
		
		if (FlexEntityMetaUtils.isOutLog()) {
			StringBuilder errData = new StringBuilder(200);
			errData.append("pageid=").append(this.getView().getPageId()).append("--");
			errData.append("thiskey=").append(this.getKey()).append("--");
			errData.append("rowindex=").append(rowIndex).append("--");
			errData.append("baseDataid=").append(baseData.getPkValue()).append("--");
			errData.append("flexPropertyIds=");
			for (Long flexPropertyId : flexPropertyIds) {
				errData.append(flexPropertyId).append(",");
			}
			errData.append("--");
			if(flexValueObject != null)
			{
				errData.append("flexValue=").append(DataEntitySerializer.serializerToString(flexData, debugSerializerOption())).append("--");
				errData.append("data=").append(DataEntitySerializer.serializerToString(flexValueObject, debugSerializerOption())).append("--");
			}
			errData.append("type=").append(ControlTypes.toJsonString(met)).append("--");
			errData.append("model.getDataEntityType=").append(ControlTypes.toJsonString(flexModel.getDataEntityType()));
			FlexEntityMetaUtils.outLog(FLEX_EDIT, "createFlexEdit", errData.toString());
		}

		// The client receives both the display values of the sub-fields and the control metadata
		// for the row.
		Object  dataMap = createBaseEditFlexClientData(met, flexValueObject);
		Map<String, Object> clientFormMeta=getFlexMeta(baseData, flexPropertyIds);
		this.sendFlexMeta(clientFormMeta, dataMap, rowIndex);
	}

	/** 
	 * 保存弹性域数据
	 * @param row 行索引
	 */
	 private void saveFlexData(int row) {			
		// Saves one row's flex model and writes the saved id back into the field. Errors are
		// reported to the user with the row shown 1-based, so row 0 appears as 1 and the header
		// row -1 appears as 0.
		IDataModel fModel = this.getFlexModel(row);
		MainEntityType modelEntityType = fModel.getDataEntityType();
		DynamicObject data = null;
		try {
			//使用dataModel.getDataEntity()时会校验必录字段信息
			data = fModel.getDataEntity();			
		} catch (Exception e) {
            data = null;
			fModel.createNewData();
			fModel.updateCache();
			
			String err = e.getMessage();
			if (StringUtils.isBlank(err)) {
				err = ExceptionUtils.getExceptionStackTraceMessage(e);
			}
			
			view.showErrorNotification(String.format(
					ResManager.loadKDString("弹性域数据保存错误,row=%1$s。错误信息：%2$s", "FlexEdit_0", "bos-form-metadata"),
					row + 1, err));
			return;
		}
		
		MainEntityType entityType = (MainEntityType) data.getDataEntityType();
		StringBuilder debugStr = new StringBuilder();
		debugStr.append("row:").append(row);
		if (entityType == null) {
			debugStr.append("entityType is null");
		}
		if (entityType != null && entityType.equals(MainEntityType.Empty)) {
			debugStr.append("entityType is Empty");
		}
		// 空模型时不保存，清空字段值
		if (entityType != null && !entityType.equals(MainEntityType.Empty)) {
			
			// A model type whose property count differs from the data's type is only logged; the
			// save still goes ahead.
			int modelPropSize = modelEntityType.getProperties().size();
			int propSize =  entityType.getProperties().size();
			debugStr.append("propSize:").append(entityType.getProperties().size());
			if(modelPropSize != propSize)
			{
				FlexEntityMetaUtils.outLog(FLEX_EDIT, "saveFlexData", ResManager
						.loadKDString("flex Error: 模型类型与数据类型不一致！", "FlexEdit_1", "bos-form-metadata"));
			}
            FlexEntireData flexEntireData = new FlexEntireData();
			try {							
				flexEntireData.setFlexData(entityType, data);
				debugStr.append("------save before:     ");  
				
				
				if (entityType == null || entityType.equals(MainEntityType.Empty)) {					
					debugStr.append("entityType == null");
				}
				else{					
					debugStr.append(ControlTypes.toJsonString(entityType));
					if(entityType.getPrimaryKey() == null){
						debugStr.append("   ;   entityType.getPrimaryKey() == null");
					}
				}
				
				// FlexService returns the id under which the data is stored.
				Long id = FlexService.saveFlexData(entityType, flexEntireData);
				
				
				debugStr.append("------save after:     ");  
				if (entityType == null || entityType.equals(MainEntityType.Empty)) {					
					debugStr.append("entityType == null");
				}
				else{					
					debugStr.append(ControlTypes.toJsonString(entityType));
					if(entityType.getPrimaryKey() == null){
						debugStr.append("   ;   entityType.getPrimaryKey() == null");
					}
				}
				
				// For a flex entity type the reference count is raised and the cached entity for
				// the id is evicted, so a later load reads the stored data.
				if(entityType instanceof FlexEntityType){
					FlexService.addRefrenceCount((FlexEntityType)entityType,new DynamicObject[]{data});
                    DataEntityCacheManager cacheManager=new DataEntityCacheManager(entityType);
                    cacheManager.removeByPrimaryKey(new Object[]{id});
                }
				// The returned id is set as the data's primary key before the field value is built
				// from the sub-field value map.
				entityType.getPrimaryKey().setValue(data, id);
				Map<String, Object> map = flexEntireData.getFlexValue();
				setFlexFieldValue(id, row, map);
			} catch (Exception e) {
				// On a save error the logged data falls back to a flat serialization of the entity
				// when the flex data gives no text; the model is then reset to new data, as on the
				// validation failure.
				String errData = flexEntireData.concatFlexData();
				if (StringUtils.isBlank(errData) && data != null) {
					errData = DataEntitySerializer.serializerToString(data, debugSerializerOption());
				}
				
				fModel.createNewData();
				data = null;
				fModel.updateCache();
				
				log.error("弹性域数据保存错误", e);
				
				FlexEntityMetaUtils.outLog(FLEX_EDIT, "saveFlexData", 
						String.format(ResManager.loadKDString("save error, 保存前 debugstr：%s", "FlexEdit_2", "bos-form-metadata"), debugStr.toString()));
				
				String entityTypeStr = "";
				if (entityType != null && !entityType.equals(MainEntityType.Empty)) {
					entityTypeStr = ControlTypes.toJsonString(entityType);
					if(entityType.getPrimaryKey() == null){
						entityTypeStr = entityTypeStr + " ;  entityType.getPrimaryKey() == null  ";
					}
					FlexEntityMetaUtils.outLog(FLEX_EDIT, "saveFlexData",  String.format("save error, row(start 0):%s, errData:%s, entityType:%s", row, errData, entityTypeStr));
				}
				else {
					FlexEntityMetaUtils.outLog(FLEX_EDIT, "saveFlexData",  String.format("save error, row(start 0):%s, errData:%s, entityType is null", row, errData));
				}
				
				
				String err = e.getMessage();
				if (StringUtils.isBlank(err)) {
					err = ExceptionUtils.getExceptionStackTraceMessage(e);
				}
				
				view.showErrorNotification(String.format(
						ResManager.loadKDString("弹性域数据保存错误,row=%1$s。错误信息：%2$s", "FlexEdit_0", "bos-form-metadata"),
						row + 1, err));
			}
		} else {
			// An empty-type model means the basedata uses no flex properties, so the field value
			// is cleared for that row.
			getModel().setValue(this.prop.getName(), null,row);
		}
	}

	/** 
	 * 设置弹性域模型值
	 * @param value 值
	 * @param rowIndex 行索引
	 */
	public void setFlexModelValue(Object value,int rowIndex) {
		// A null value does nothing. A value that is not a DynamicObject is treated as a primary
		// key of the field's flex data type and loaded in batch; the row's model is then rebuilt
		// from it and the cache updated.
		if(value != null) {
			// 构造DynamicObject
			DynamicObject dynamicObject = null;  
			if(!(value instanceof DynamicObject)) {
				DynamicObjectType dt = ((FlexProp)this.getProperty()).getFlexDataType();
				Map<Object,DynamicObject> mapObjects = this.getModel().loadReferenceDataBatch(dt,new Object[] {value});
				dynamicObject = mapObjects.get(value);
			} else {
				dynamicObject = (DynamicObject)value;
			}
			
			// 构造flex data
			IDataModel dm = getFlexModel(rowIndex);
			// 用新的DynamicObject实例化模型
			FlexEntityType fet = (FlexEntityType) dm.getDataEntityType();
			DynamicObject flexValueObject = this.createFlexDataDynamicObject(dynamicObject,fet);
			dm.createNewData(flexValueObject);
			
			//同步到缓存
			dm.updateCache();
		}
	}

	/*
	 * 设置弹性域字段值
	 */
	private void setFlexFieldValue(long id, int row, Map<String, Object> map) {
        // The field value is an instance of the field's complex type holding the saved id and the
        // sub-field map as a JSON string, for example {"f001":123}.
        DynamicObject flexObj = (DynamicObject) ((FlexProp) this.prop)
                .getComplexType().createInstance();
        flexObj.set("id", id);
        String val = SerializationUtils.toJsonString(map);
        flexObj.set("value", val);

        this.getModel().setValue(this.prop.getName(), flexObj, row);
	}

	private void bindFlexData(BindingContext bctx) {
		// Only the case of a row without basedata is handled: the model becomes the empty type and
		// the client is told there is no flex metadata.
		if(this.prop == null) {
			return;
		}
		
		DynamicObject row = (DynamicObject)bctx.getDataEntity();
		// 关联的基础资料
		DynamicObject baseData = (DynamicObject) getRelateBasedataProp().getValue(row);
		if(baseData == null) {
			this.flexModel = this.view.createFlexModel(flexModel,MainEntityType.Empty);
			this.sendFlexMeta(null, null, bctx.getRowIndex());
			return;
		}
	}

	/**
	 * 获取弹性域Value 实例化为DynamicObject
	 * @param flexData
	 * @param flexEntityType
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private DynamicObject createFlexDataDynamicObject(DynamicObject flexData, MainEntityType flexEntityType) {
		// Returns null for a null field value. Each key of the stored JSON map is a short
		// sub-field key, turned into the full property name by getFlexKey; keys without a matching
		// property are skipped.
		if (flexData == null) {
			return null;
		}
		DynamicObject flexValueObject = (DynamicObject) flexEntityType.createInstance();
		String val = (String) flexData.get("value");
		Map<String, Object> map = SerializationUtils.fromJsonString(val, HashMap.class);

		for (Map.Entry<String, Object> keyVal : map.entrySet()) {
			Object value = keyVal.getValue();

			String flexFieldKey = getFlexKey(keyVal.getKey());
			
			IDataEntityProperty flexFieldProp = flexEntityType.getProperty(flexFieldKey);
			if (flexFieldProp == null) {
				continue;
			}

			// Basedata and assistant values are stored as primary keys, so the referenced records
			// are loaded through the model. Plain values are set as they are.
			if (flexFieldProp instanceof BasedataProp) {

				DynamicObjectType dt = ((BasedataProp) flexFieldProp).getComplexType();
				
				Object pk = null;
				if (value instanceof Integer)
				{
					pk = ((Integer)value).longValue();  //如果要使用缓存，需要填写为longValue
				}
				else
				{
					pk=value;
				}
				DynamicObject flexBaseObj = getModel().loadReferenceData(dt, pk);			
				flexValueObject.set(flexFieldKey, flexBaseObj);
				
			} else if (flexFieldProp instanceof AssistantProp) {
				DynamicObjectType dt = ((AssistantProp) flexFieldProp).getComplexType();
				Object pk = null;
				if (value instanceof Integer)
				{
					pk = ((Integer)value).longValue(); 
				}
				else
				{
					pk = value;
				}
				DynamicObject flexBaseObj = getModel().loadReferenceData(dt, pk);
				flexValueObject.set(flexFieldKey, flexBaseObj);
				
			} else {
				flexValueObject.set(flexFieldKey, value);
			}
		}
		return flexValueObject;
	}


	/**
	 * 更新flex客户端元数据
	 * @param row 行索引
	 */
	private void sendFlexMeta(Map<String, Object> clientFormMeta, Object data, int row) {
		// For an entry field nothing is sent when data is null; otherwise the entry control
		// receives the field name, row and metadata through "updateFlexMeta", and data itself is
		// not sent. A header field always gets the metadata and a true "hasFlex" property.
		if(isEntryProperty(this.getProperty())) 
		{
			if(data == null) {
				return;
			}
			Map<String, Object> updateFlexMeta = new HashMap<>();
			updateFlexMeta.put("k", prop.getName());
			updateFlexMeta.put("r", row);
			updateFlexMeta.put("flexMeta", clientFormMeta);
			// 发送给客户端
			this.clientViewProxy.invokeControlMethod(this.getEntryControlKey(), "updateFlexMeta", updateFlexMeta);
		}
		else
		{
			this.clientViewProxy.setFieldProperty(this.key, "flexMeta", clientFormMeta);
			this.clientViewProxy.setFieldProperty(this.key, "hasFlex", true);
		}
	}

	/*
	 * 获取基础资料中使用的弹性域属性ID
	 */
	private List<Long> baseUsedFlexPropertyIds(int rowIndex) {
		// Reads the related basedata from the given row for an entry field, or from the header
		// otherwise; a null basedata gives an empty list.
		IDataModel model = this.view.getService(IDataModel.class);
		String baseKey = getRelateBasedataProp().getName();
		DynamicObject obj;
		if (isEntryProperty(prop)) {
			obj = (DynamicObject) model.getValue(baseKey, rowIndex);
		} else {
			obj = (DynamicObject) model.getValue(baseKey);
		}
		
		if (obj != null) {
			return getBasedataUsedFlexProperties(obj);
		}
		return new ArrayList<>();
	}

	private String getFlexKey(String key) {
		// Same "$$<key>__<short key>" form as getFlexControl, for example "$$flex1__f001".
		return String.format("$$%s__%s", getKey(), key);
	}
	
	/**
	 * Builds the client display values keyed by property name. When there is no data, basedata,
	 * assistant and text properties get an empty string. Basedata and assistant properties get a
	 * three-element array from getBasedataDisplayVal, text properties their raw value, and
	 * properties of any other kind are left out.
	 */
	private static Map<String, Object>  createBaseEditFlexClientData(FlexEntityType entityType, DynamicObject data) {
		Map<String, Object> map = new HashMap<>();
		for(IDataEntityProperty prop : entityType.getProperties()) {
			// 处理没有数据情况
			if(data == null && (prop instanceof BasedataProp || prop instanceof AssistantProp || prop instanceof TextProp)) {
				map.put(prop.getName(), "");
				continue;
			}
			
			if(prop instanceof BasedataProp) {
				Object arr = getBasedataDisplayVal((BasedataProp)prop, (DynamicObject)prop.getValue(data));
				map.put(prop.getName(), arr);
				continue;
			}
			
			if(prop instanceof AssistantProp) {
				Object arr = getBasedataDisplayVal((AssistantProp)prop, (DynamicObject)prop.getValue(data));
				map.put(prop.getName(), arr);
				continue;
			}
			
			if(prop instanceof TextProp) {
				Object text = prop.getValue(data);
				map.put(prop.getName(), text);
				continue;
			}
		}
		
		return map;
	}
	
	/**
	 * Returns [number, name, search value], with locale strings turned into plain strings. When
	 * the type has no name property, slot 0 takes the name slot's value, which is then null. The
	 * search slot uses the name property when the edit search property is "name", and the number
	 * property otherwise.
	 */
	private static Object getBasedataDisplayVal(BasedataProp prop, DynamicObject data) {
		Object[] arr = new Object[3];
		BasedataEntityType dt = (BasedataEntityType)prop.getComplexType();
		String nameKey = dt .getNameProperty();
		String numberKey = dt.getNumberProperty();
		
		IDataEntityProperty numberProp = dt.findProperty(numberKey);
		//numberProp 不存在 arr[0] null
		if(numberProp != null && data != null) { arr[0] = numberProp.getValueFast(data);}
		
		IDataEntityProperty nameProp = dt.findProperty(nameKey);
		if(nameProp != null && data != null) {
			arr[1] = nameProp.getValueFast(data);
			if(arr[1] instanceof ILocaleString)
			{
				arr[1] = arr[1].toString();
			}
		}

		if(StringUtils.isBlank(nameKey)){
			arr[0] = arr[1];
		}
		
		// 编辑搜索属性为name时取名称，否则取编码
		IDataEntityProperty searchProp = dt.findProperty(("name".equals(prop.getEditSearchProp()) ? nameKey : numberKey));
		if(searchProp != null && data !=null) {
			arr[2] = searchProp.getValueFast(data);
			if(arr[2] instanceof ILocaleString)
			{
				arr[2] = arr[2].toString();
			}
		}
		return arr;
	}

	
	private void closeFlexPanel(Map<String, Object> map) {
		// Plugins get a FlexBeforeClosed event with the basedata and flex keys; cancelling it
		// keeps the panel open. The close is sent to the entry control for an entry field and to
		// this control otherwise.
		FormViewPluginProxy pluginProxy = getView().getService(FormViewPluginProxy.class);
		FlexBeforeClosedEvent event = new FlexBeforeClosedEvent(getView());
		String baseKey = getRelateBasedataProp().getName();
		event.setBasedataKey(baseKey);
		event.setFlexKey(prop.getName());
		pluginProxy.fireFlexBeforeClosed(event);
		if(event.isCancel()){
			return;
		}

		if (isEntryProperty(prop)) {
			String entryKey = prop.getParent().getName();
			this.clientViewProxy.invokeControlMethod(entryKey, "closeFlexible", map);
		} else {
			this.clientViewProxy.invokeControlMethod(this.getKey(), "closeFlexible", map);
		}
	}

	/*
	 * 获取Flex实体类型
	 */
	private MainEntityType getFlexEntityType(DynamicObject dataEntity) {
		// Returns the empty type when the record has no basedata. The result for each basedata
		// record is memoized in flexTypes, so the flex property lookup runs once per record per
		// control. This lookup passes the model's entity name where other lookups in this class
		// pass the form id.
		BasedataProp refBDProp = getRelateBasedataProp();
		DynamicObject baseData = (DynamicObject) refBDProp.getValue(dataEntity);
		if (baseData == null) {
			return MainEntityType.Empty;
		}

		Object bdPKValue = baseData.getPkValue();
		ParentBDValue parentBDValue = new ParentBDValue(baseData.getDataEntityType().getName(), bdPKValue);
		MainEntityType flexType = flexTypes.get(parentBDValue);
		if (flexType != null) {
			return flexType;
		}

		List<Long> flexPropertyIds = getBasedataUsedFlexProperties(baseData);
		if (flexPropertyIds.isEmpty()) {
			flexType = MainEntityType.Empty;
		} else {			
			//获取当前模型的实体编号
			String entityKey = this.getModel().getDataEntityType().getName();			
			flexType = FlexEntityMetaUtils.getBasedataPropFlexEntityType(entityKey, this.getKey(), this.getFlexTypeId(), flexPropertyIds);
		}

		flexTypes.put(parentBDValue, flexType);

		return flexType;
	}

	private void showFlexEdit() {
		// Opens the panel with cells editable.
		this.showFlexEdit(false);
	}
	
	/*
	 * 显示弹性域编辑框
	 */
	private void showFlexEdit(boolean isAllLock) {
		// 获取基础资料数据
		int rowIndex = this.getCurrentRowIndex();
		
		//将当前行保存到Cache中
		IPageCache pageCache = getView().getService(IPageCache.class);
		pageCache.put("FlexEdit_CurrentIndex", String.valueOf(rowIndex));
		
		String baseKey = getRelateBasedataProp().getName();
		DynamicObject baseData = (DynamicObject) this.getModel().getValue(baseKey, rowIndex);
		List<Long> flexPropertyIds = this.getBasedataUsedFlexProperties(baseData);

		createShowFormFlexModel(baseData, rowIndex, flexPropertyIds);		
		ShowFlexEditEvent evt = new ShowFlexEditEvent(this, rowIndex,baseKey);
		
		if (this.showFlexEditListeners != null) {
			for (ShowFlexEditListener listener : this.showFlexEditListeners) {
				try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName() +".showFlexEdit")) {
					listener.showFlexEdit(evt);
				}
			}
			if (evt.isCancel()) {
				return;
			}
		}
		Map<String, Object> clientFormMeta = getFlexMeta(baseData, flexPropertyIds);
		//锁住全部单元格
		if(isAllLock)
		{
			// Adds the lock entry to the metadata sent with the panel; viewDetail opens the panel
			// this way.
			clientFormMeta.put("l", 55);
		}
		
		
		// An entry field opens the panel through the entry control with the row and field key; a
		// header field opens it on this control.
		if (isEntryProperty(this.getProperty())) {
			Map<String, Object> map = new HashMap<>();
			map.put("r", rowIndex);
			map.put("k", this.key);
			map.put("flexMeta", clientFormMeta );
			this.clientViewProxy.invokeControlMethod(this.getEntryControlKey(), "showFlexible", map);
		} else {			
			this.clientViewProxy.invokeControlMethod(this.key, "showFlexible", clientFormMeta);
		}
	}

	/**
	 * @param baseData
	 * @param rowIndex
	 */
	private IDataModel createShowFormFlexModel(DynamicObject baseData, int rowIndex,List<Long> flexPropertyIds) {
		// Always creates a new model, passing null, rather than reusing flexModel. With no
		// basedata or no flex properties the model uses the empty type and the row is not recorded
		// as initialised.
		if(baseData != null && !flexPropertyIds.isEmpty()){
			DynamicObject flexData = (DynamicObject)this.getModel().getValue(getFieldKey(), rowIndex);			
			String formId = this.getView().getFormShowParameter().getFormId();
			
			if (FlexEntityMetaUtils.isOutLog()) {
				StringBuilder debugStr = new StringBuilder();

				Object relateBDPKValue = baseData.getPkValue();
				debugStr.append(relateBDPKValue.toString()).append(":");
				try {
					for (Long id : flexPropertyIds) {
						debugStr.append(id).append(",");
					}
					debugStr.append(System.lineSeparator());
				} catch (Exception e) {
					debugStr.append("getFlexModel debug error:").append(e.getMessage());
				}

				log.info(String.format(
						"FlexEdit - createShowFormFlexModel getFieldKey:%s, getFlexTypeId:%d, flexPropertyIds: %s",
						getFieldKey(), getFlexTypeId(), debugStr.toString()));
			}
			
			FlexEntityType met = FlexEntityMetaUtils.getBasedataPropFlexEntityType(formId, this.getKey(), this.getFlexTypeId(),
					flexPropertyIds);
			flexModel = this.view.createFlexModel(null,met);
			
			flexModel.beginInit();
			if(flexData == null) {
				flexModel.createNewData();
			}	
			else {
				DynamicObject flexValueObject = createFlexDataDynamicObject(flexData, met);
				flexModel.createNewData(flexValueObject);
			}
			flexModel.endInit();
			flexModel.updateCache();
			// the row's flex model is initialised: later getFlexModel(row) calls take it from the cache
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			String initRows = pageCache.get(this.getKey() + SUF_INITFLEXMODEL);
			if (!flexModelIsInit(rowIndex, initRows)) {
				pageCache.put(this.getKey() + SUF_INITFLEXMODEL, StringUtils.isBlank(initRows) ? String.valueOf(rowIndex) : initRows + "," + rowIndex);
			}
			return flexModel;
		}
		flexModel = this.view.createFlexModel(null,MainEntityType.Empty);
		return flexModel;
	}

	/*
	 * Flex字段是否在分录中
	 */
	private boolean isEntryProperty(IDataEntityProperty property) {
		// True only when the property's parent entity is an entry type.
		IDataEntityType propParentType = property.getParent();
		return propParentType instanceof EntryType;
	}

	/*
	 * 获取Flex字段所在分录的当前行索引，不在分录中时为-1
	 */
	private int getCurrentRowIndex() {
		int rowIndex = -1;
		if (isEntryProperty(getProperty())) {
			rowIndex = this.getModel().getEntryCurrentRowIndex(getProperty().getParent().getName());
		}
		return rowIndex;
	}

	private BasedataProp getRelateBasedataProp() {
		// Reads the base property key from the flex property and caches the resolved basedata
		// property in refBaseProp.
		if (refBaseProp == null) {
			String baseKey = ((FlexProp) this.getProperty()).getBasePropertyKey();
			refBaseProp = (BasedataProp) this.getModel().getProperty(baseKey);
		}
		return refBaseProp;
	}
	
	private Map<String, Object> createFlexControlMeta(DynamicObject baseData, List<Long> flexPropertyIds) {
		String formId = this.getView().getFormShowParameter().getFormId();
		CreateFlexMetaArgs flexMetaArgs=getFlexMetaArgs(formId, flexPropertyIds);
		
		// The items list is taken by reference from the metadata map, so whatever the basedata
		// service and the pre-render listeners change in it is part of the returned map.
		Map<String, Object> map = FlexFormMetaUtils.getClientFormMeta(flexMetaArgs);
		List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) (((List<?>) map.get("items")).get(0)))
				.get("items");
		
		FlexControlMetaEvent args =new  FlexControlMetaEvent(this, formId, this.getKey(), baseData, flexPropertyIds);		
		args.setItems(items);
		getFlexBasedataService().createFlexControlMetas(args);
		if (this.flexControlMetaPreRenderListeners != null) {
			FlexControlMetaPreRenderEvent flexControlMetaPreRenderEvent=new FlexControlMetaPreRenderEvent(this, formId, this.getKey(), baseData, flexPropertyIds);			
			flexControlMetaPreRenderEvent.setItems(items);
			for (FlexControlMetaPreRenderListener listener :this.flexControlMetaPreRenderListeners) {
				try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName() +".flexMetaListener")) {
					listener.flexControlMetaPreRender(flexControlMetaPreRenderEvent);
					// The resulting items are logged after each listener.
					log.info(String.format(
							"FlexEdit - flexControlMetaPreRenderEvent getFieldKey:%s, getFlexTypeId:%d, flexControlMeta: %s",
							getFieldKey(), getFlexTypeId(), SerializationUtils.toJsonString(items)));
				}
			}
		}
		
		return map;
	}

	private Map<String, Object> getFlexMeta(DynamicObject baseData, List<Long> flexPropertyIds) {
		Map<String, Object> map = createFlexControlMeta(baseData, flexPropertyIds);
		List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) (((List<?>) map.get("items")).get(0)))
				.get("items");
		// On mobile views, an entry field's sub-fields become card fields, with the caption as
		// header and the id as data index.
		if (this.getView() instanceof IMobileView) {
			// 移动端分录中的弹性域组件改为卡片字段
			if (isEntryProperty(this.getProperty())) {
				for (Map<String, Object> item : items) {
					item.put("type", "cardfield");
					item.put("header", item.get("caption"));
					item.put("dataIndex", item.get("id"));
				}
			}
		}
		return map;
	}

	private List<Long> getBasedataUsedFlexProperties(DynamicObject baseData) {
		// Returns an empty list for null basedata. When the basedata type has no flex property of
		// its own and its master id type is 2, the master basedata's flex property, entity id and
		// primary key are used instead; a null master record also gives an empty list.
		if (baseData == null) {
			return new ArrayList<>();
		}
		BasedataProp relateBDProp = getRelateBasedataProp();
		BasedataEntityType relateBDType = (BasedataEntityType) relateBDProp.getComplexType();
		String relateBDEntityNumber = relateBDProp.getBaseEntityId();
		Object relateBDPKValue = baseData.getPkValue();

		String relateBDFlexPropertyKey = relateBDType.getFlexProperty();
		if (StringUtils.isBlank(relateBDType.getFlexProperty())
				&& relateBDType.getMasteridType() == 2) {
			BasedataProp masterProp = (BasedataProp) relateBDType.getProperty(relateBDType.getMasteridPropName());
			relateBDFlexPropertyKey = ((BasedataEntityType) masterProp.getComplexType()).getFlexProperty();
			relateBDEntityNumber = masterProp.getBaseEntityId();
			DynamicObject masterObj = (DynamicObject) masterProp.getValue(baseData);
			if (masterObj == null) {
				return new ArrayList<>();
			}
			relateBDPKValue = masterObj.getPkValue();
		}

		return FlexService.getBaseUseFlexProperties(relateBDEntityNumber, relateBDPKValue, relateBDFlexPropertyKey);
	}

	/**
	 * Serialization options for debug output only: complex properties, collections and entity
	 * state are left out, so the log holds flat values.
	 */
	private static DataEntitySerializerOption debugSerializerOption() {
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(false);
		option.setIncludeCollectionProperty(false);
		option.setIncludeDataEntityState(false);
		return option;
	}
	
	private CreateFlexMetaArgs getFlexMetaArgs(String formId, List<Long> flexPropertyIds) {
		CreateFlexMetaArgs args=new CreateFlexMetaArgs(formId, this.getKey(), this.getFlexTypeId(), flexPropertyIds);
		// With "show frequent" on, every flex property id is passed as a frequent id.
		if (this.isBasedataShowFrequent()) {
			args.setShowFrequentIds(flexPropertyIds);
		}
		
		return args;
	}
	
	/**
	 * True for every view that is not a mobile view.
	 */
	private boolean isServerSideOpen() {
		return !(this.getView() instanceof IMobileView);
	}

	/**
	 * 显示分割域
	 */
	public void splitShow() {
		// 检查分录分割条件是否满足
		if (!splitEnable()) {
			return;
		}

		EntryGrid entryGrid = (EntryGrid)this.getView().getControl(this.getEntryControlKey());

		// 基础资料
		BasedataProp relateBDProp = getRelateBasedataProp();
		// If the basedata property has no flex property key and the error code is
		// findPropertyFailed, no columns are built. A KDException with any other code is caught
		// and the method carries on.
		try {
			relateBDProp.getFlexPropertyKey();
		} catch (KDException e) {
			if (e.getErrorCode() == BosErrorCode.findPropertyFailed) {
				return;
			}
		}
		String relateBDEntityNumber = relateBDProp.getBaseEntityId();
		// Loads every record of the basedata entity from the cache with no filter, so the work
		// grows with the size of that entity.
		Map<Object, DynamicObject> dynamicObjMap = BusinessDataReader.loadFromCache(relateBDEntityNumber, new QFilter[0]);

		// 字段缓存
		FlexSplitColsCache splitColsCache = new FlexSplitColsCache();
		// 数据索引字段去重
		Map<Object, Map<String, Object>> newItemMap = new LinkedHashMap<>(16);
		for (Map.Entry<Object, DynamicObject> entry : dynamicObjMap.entrySet()) {
			DynamicObject baseData = entry.getValue();
			List<Long> flexPropertyIds = this.getBasedataUsedFlexProperties(baseData);
			Map<String, Object> clientFormMeta = getFlexMeta(baseData, flexPropertyIds);

			List<FlexSplitColumn> splitColumns = new ArrayList<>(10);
			// 基础资料ID-字段的映射关系
			splitColsCache.put(entry.getKey(), splitColumns);

			List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) (((List<?>) clientFormMeta
					.get("items")).get(0))).get("items");

			for (Map<String, Object> item : items) {
				Object id = item.get("id");
				Object caption = item.get("caption");

				// 保存此基础资料的元数据
				FlexSplitColumn splitColumn = new FlexSplitColumn(id,(LocaleString) caption);

				splitColumns.add(splitColumn);

				Map<String, Object> newItem = new HashMap<>(item);
				// Each column copies the item, moves its editor under "editor" and uses its id as
				// "dataIndex" and its caption as "header". Sorting and filtering are switched off
				// when the grid filters on the server.
				newItem.put("editor", new HashMap<>((Map<String, Object>) item.get("item")));
				newItem.put("dataIndex", id);
				// 全部锁住
				newItem.put("l", 55);
				newItem.put("header", caption);
				newItem.remove("item");
				newItem.remove("id");
				newItem.remove("caption");
				if (entryGrid != null && entryGrid.isServerFilterModle()) {
					newItem.put("sort", false);
					newItem.put("filter", false);
				}

				// 去重，相同的字段显示一次
				newItemMap.putIfAbsent(id, newItem);
			}
		}

		String pageCachekey = this.getKey() + ".splitCols";
		// The per-record column map is written only when absent, so a later call keeps the first
		// cached mapping.
		if (this.getView().getPageCache().get(pageCachekey) == null) {
			this.getView().getPageCache().put(pageCachekey, SerializationUtils.toJsonString(splitColsCache));
		}

		List<Map<String, Object>> newItems = getFlexSplitItems(newItemMap);

		// 去除之前invokeControlMethod缓存的setColProp
		this.clientViewProxy.removeInvokeControlMethod(
				x -> this.getEntryControlKey().equals(x.getkey()) 
				&& "setColProp".equals(x.getmethodname())
				&& this.getKey().equals(x.getargs()[0])
				); 
		this.clientViewProxy.invokeControlMethod(this.getEntryControlKey(), "setColProp", this.getKey(), "children",
				newItems);
	}

	/**
	 * Applies the user's grid configuration to the split columns: a hidden configured column gets
	 * "vi" set to 0, and a configured text alignment is copied. Without a configuration row for
	 * this field the columns come back unchanged.
	 */
	private List<Map<String, Object>> getFlexSplitItems(Map<Object, Map<String, Object>> newItemMap) {
		GridConfigDAO gridConfigDAO = new GridConfigDAO();
		List<GridConfigurationRow> configurationRows = gridConfigDAO.getGridConfig(
				this.view.getFormShowParameter().getFormId(), this.getEntryControlKey());
		GridConfigurationRow flexConfigRow = findFlexConfigRow(configurationRows);

		List<Map<String, Object>> newItems = new ArrayList<>(newItemMap.values());
		if (flexConfigRow == null) {
			return newItems;
		}

		List<GridConfigurationRow> childSplitColumns = flexConfigRow.getChildren();
		for (Map<String, Object> itemMap : newItems) {
			for (GridConfigurationRow gridChildRow : childSplitColumns) {
				if (StringUtils.equals(gridChildRow.getFieldKey(), String.valueOf(itemMap.get("dataIndex")))) {
					if (gridChildRow.isHide()) {
						itemMap.put("vi", 0);
					}
					if (StringUtils.isNotBlank(gridChildRow.getTextAlign())) {
						itemMap.put("text-align", gridChildRow.getTextAlign());
					}
				}
			}
		}

		// The columns are reordered to match the configuration only when the counts are equal. The
		// reordered list holds only columns whose data index matches a configured child.
		if (childSplitColumns.size() != newItems.size()) {
			return newItems;
		}

		List<Map<String, Object>> orderedItems = new ArrayList<>();
		for (GridConfigurationRow gridChildRow : childSplitColumns) {
			for (Map<String, Object> itemMap : newItems) {
				if (StringUtils.equals(gridChildRow.getFieldKey(), String.valueOf(itemMap.get("dataIndex")))) {
					orderedItems.add(itemMap);
				}
			}
		}

		return orderedItems;
	}

	/**
	 * Depth-first search through the configuration rows for the row whose field key equals this
	 * control's key; null when none matches.
	 */
	private GridConfigurationRow findFlexConfigRow(List<GridConfigurationRow> configurationRows) {
		for (GridConfigurationRow configurationRow : configurationRows) {
			if (StringUtils.equals(this.getKey(), configurationRow.getFieldKey())) {
				return configurationRow;
			}
			if (configurationRow.getChildren() != null && !configurationRow.getChildren().isEmpty()) {
				GridConfigurationRow subRow = findFlexConfigRow(configurationRow.getChildren());
				if (subRow != null && StringUtils.equals(this.getKey(), subRow.getFieldKey())){
					return subRow;
				}
			}
		}
		return null;
	}

	/**
	 * 设置分录中基础资料对应的弹性域分割列的锁定状态
	 * @param  bctx
	 */
	public void splitUnlock(BindingContext bctx) {

		// 检查分录分割条件是否满足
		if (!splitEnable()) {
			return;
		}

		int rowIndex = bctx.getRowIndex();

		String flexSplitCols = this.getView().getPageCache().get(this.getKey() + ".splitCols");
		if (StringUtils.isNotBlank(flexSplitCols) && flexSplitColsCache == null) {
			flexSplitColsCache = SerializationUtils.fromJsonString(flexSplitCols, FlexSplitColsCache.class);
		}
		if (flexSplitColsCache == null) {// 非分割映射字段
			return;
		}

		Map<String, Object> map = new LinkedHashMap<>(16);

		LinkedHashSet<String> dataIndex = new LinkedHashSet<>(16);
		// Row -1 comes from a full refresh. A reset with "r" -1 is sent first, then one message
		// per entry row.
		if (rowIndex == -1){
			// 刷新时rowIndex==-1

			map.put("r",-1);
			this.clientViewProxy.setFlexSplitLockState(this.getEntryControlKey(), map);

			int rowCount = this.getModel().getEntryRowCount(getProperty().getParent().getName());
			// When the field is locked for the current status, every row gets an empty column set,
			// so no split column is unlocked.
			if (isFlexEditLock(rowIndex)){
				// flex锁定时所有行的分割列全部锁定
				map.put("k",new HashSet<>(0));
				for (int i = 0; i < rowCount; ++i) {//行索引
					map.put("r",i);
					this.clientViewProxy.setFlexSplitLockState(this.getEntryControlKey(), map);
				}
				return;
			}else{
				for (int i = 0; i < rowCount; ++i) {//行索引
					dataIndex = new LinkedHashSet<>(16);
					// 基础资料
					DynamicObject baseData = (DynamicObject) this.getModel()
							.getValue(this.getRelateBasedataProp().getName(), i);

					// Rows without basedata or without a primary key are skipped and get no
					// message.
					if(baseData!=null&&baseData.getPkValue()!=null) {
						List<FlexSplitColumn> splitColumns = flexSplitColsCache
								.get(String.valueOf(baseData.getPkValue()));
						for (FlexSplitColumn splitColumn : splitColumns) {
							dataIndex.add((String) splitColumn.getDataIndex());
						}
						map.put("k", dataIndex);
						map.put("r", i);
						this.clientViewProxy.setFlexSplitLockState(this.getEntryControlKey(), map);
					}
				}
				return;
			}
		}

		// For a single row, a locked field again resets the state and sends an empty column set
		// for every row.
		if (isFlexEditLock(rowIndex)){ // flex锁定时所有行的分割列全部锁定
			map.put("r", -1);
			this.clientViewProxy.setFlexSplitLockState(this.getEntryControlKey(), map);
			int rowCount = this.getModel().getEntryRowCount(getProperty().getParent().getName());
			map.put("k",new HashSet<>(0));
			for (int i = 0; i < rowCount; ++i) {//行索引
				map.put("r",i);
				this.clientViewProxy.setFlexSplitLockState(this.getEntryControlKey(), map);
			}
			return;
		}

		// 基础资料
		List<FlexSplitColumn> splitColumns =new ArrayList<>(10);
		DynamicObject baseData = (DynamicObject) this.getModel().getValue(this.getRelateBasedataProp().getName(), rowIndex);
		if (baseData!=null&&baseData.getPkValue()!=null){
			splitColumns = flexSplitColsCache.get(String.valueOf(baseData.getPkValue()));
		}

		for (FlexSplitColumn splitColumn : splitColumns) {
			dataIndex.add((String) splitColumn.getDataIndex());
		}
		// The page cache entry "splitColsByFlex" is shared by all flex fields of the page, keyed
		// "<key>&&<row>", for example "flexA&&3".
		String pageCacheKey = "splitColsByFlex";// 缓存key
		// key = FlexEdit标识&&行索引, value = dataIndex集合
		Map<String, LinkedHashSet<String>> flexKeyDataIndex = new HashMap<>();// flex行索引对应的dataIndex集合
		String flexSplitColsByFlex = this.getView().getPageCache().get(pageCacheKey);
		// Columns already unlocked on the same row by other flex fields are merged in, so
		// unlocking this field does not lock theirs. Only entries for this row are carried over,
		// so the saved entry keeps just this row.
		if (StringUtils.isNotBlank(flexSplitColsByFlex)) {// 合并同一行其他弹性域字段已解锁的列
			FlexSplitColsCache oldSplitColsCache = SerializationUtils.fromJsonString(flexSplitColsByFlex,
					FlexSplitColsCache.class);
			Map<String, LinkedHashSet<String>> oldFlexKeyDataIndex = oldSplitColsCache.getFlexKeyDataIndex();// 取出旧的缓存数据
			for (Map.Entry<String, LinkedHashSet<String>> entry : oldFlexKeyDataIndex.entrySet()) {
				String[] split = entry.getKey().split("&&");
				if (!this.getKey().equals(split[0])){
					if (rowIndex==Integer.parseInt(split[1])){
						// 获取之前解锁的flex字段Id
						flexKeyDataIndex.put(entry.getKey(), entry.getValue());
						dataIndex.addAll(entry.getValue());
					}
				}
			}
		}

		flexKeyDataIndex.put(this.getKey() + "&&" + rowIndex, dataIndex);

		map.put("k", dataIndex);
		map.put("r", rowIndex);
		this.clientViewProxy.setFlexSplitLockState(this.getEntryControlKey(), map);

		// 设置锁定和解锁集合：flex行索引对应的dataIndex集合到缓存
		FlexSplitColsCache newSplitColsCache = new FlexSplitColsCache();
		newSplitColsCache.setFlexKeyDataIndex(flexKeyDataIndex);
		this.getView().getPageCache().put(pageCacheKey, SerializationUtils.toJsonString(newSplitColsCache));

	}

	private boolean isFlexEditLock(int rowIndex){
		// Decides whether the field is locked under the current status by checking one bit of the
		// field's lock value per status.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		int statusVal = (this.getView() instanceof IBillView) ? ((BillShowParameter) formShowParameter).getBillStatus().getValue()
		  : formShowParameter.getStatus().getValue();

		// For a refresh on a bill view whose model has a "billstatus" field, the status comes from
		// the data. A VIEW form status gives VIEW. "A" gives EDIT when the entity came from the
		// database and ADDNEW otherwise, "B" gives SUBMIT and "C" gives AUDIT.
		if (rowIndex == -1) {// 根据单据状态确定状态值
			IDataEntityProperty property = getModel().getProperty("billstatus");
			if ((property != null) && ((this.getView() instanceof IBillView))) {
				if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
					statusVal = BillOperationStatus.VIEW.getValue();
				} else {
					String value = (String) getModel().getValue("billstatus");
					if ("A".equals(value)) {
						boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
						statusVal = (bFromDb) ? BillOperationStatus.EDIT.getValue() : BillOperationStatus.ADDNEW.getValue();// 数据来自数据库时为修改，否则为新增
					} else if ("B".equals(value)){
						statusVal = BillOperationStatus.SUBMIT.getValue();
					} else if ("C".equals(value)) {
						statusVal = BillOperationStatus.AUDIT.getValue();
					}
				}
			}
		}

		// 位与操作判断当前状态下字段是否锁定
		int lockValue = getLockIntegerVal();

		// Status 0 checks bit 1, 1 checks bit 2, 2 checks bit 4, 4 checks bit 16 and 5 checks bit
		// 32; any other status is never locked. A lock value of 5 locks at status 0 and status 2.
		if ((statusVal == 0  && (lockValue & 1) == 1)
				|| (statusVal == 1 && (lockValue & 2) == 2)
				|| (statusVal == 2 && (lockValue & 4) == 4)
				|| (statusVal == 4 && (lockValue & 16) == 16)
				|| (statusVal == 5 && (lockValue & 32) == 32)) {

			return true; // 根据锁定规则触发锁定，flex全部锁定
		}
		return false;
	}

	/**
	 * Saves a row the same way as tryCloseFlexible and releases the cached models on non-mobile
	 * views, but sends no close to the client. It is skipped and only logged when the
	 * "<key>_isFlexEdit" cache entry is present.
	 */
	public void splitSaveFlexData(int row) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
		String accountId =CacheKeyUtil.getAcctId();
		String type = String.format("%s_%s_isFlexEdit", accountId, view.getPageId());
		
		String isFlexEdit = (String)cache.get(type, this.getKey()+"_isFlexEdit");
		if (isFlexEdit == null) {
			this.saveFlexData(row);	
			if(this.isServerSideOpen()) 
			{
				this.release();
			}
		}
		else {
			FlexEntityMetaUtils.outLog(FLEX_EDIT,"splitSaveFlexData","flex debug: FlexEdit splitSaveFlexData() is not saved. ");
		}
	}

	/**
	 * 检查分割条件是否满足
	 * 
	 * @return
	 */
	public boolean splitEnable() {
		// Splitting needs all of these: a non-mobile view, the split flag set, batch input off,
		// the field in an entry, the entry grid present, and that grid in grid view.
		if (this.getView() instanceof IMobileView) {
			return false;
		}
		
		if (!this.isNeedSplit()) {
			return false;
		}
		if (this.getBatchInput()) {
			return false;
		}
		// A null property is not rejected here; the entry grid checks below still apply.
		if (this.getProperty() != null && !isEntryProperty(this.getProperty())) {
			// 弹性域不在分录中
			return false;
		}
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl(this.getEntryControlKey());
		if (entryGrid == null) {
			// 分录表格不存在
			return false;
		}
		if (entryGrid.getEntryState().getEntryViewType() != EntryViewType.GridView) {
			// 非表格视图
			return false;
		}
		return true;
	}

	/**
	 * Key of the flexTypes memo. Two values are equal when both the basedata entity name and the
	 * primary key are equal, with null equal only to null, and hashCode uses the same two fields
	 * so equal keys always hash alike.
	 */
	static class ParentBDValue {
		private String bdType;
		private Object bdPKValue;

		public ParentBDValue(String bdType, Object bdPKValue) {
			this.bdType = bdType;
			this.bdPKValue = bdPKValue;
		}

		public String getBDType() {
			return this.bdType;
		}

		public Object getBDPKValue() {
			return this.bdPKValue;
		}

		@Override
		public String toString() {
			return String.format("{bdType=%s, bdPKValue=%s}", bdType, bdPKValue);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int hashcode = 1;
			hashcode = prime * hashcode + ((bdType == null) ? 0 : bdType.hashCode());
			hashcode = prime * hashcode + ((bdPKValue == null) ? 0 : bdPKValue.hashCode());
			return hashcode;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ParentBDValue)) {
				return false;
			}

			ParentBDValue other = (ParentBDValue) obj;

			if (!equalsValue(this.bdType, other.getBDType())) {
				return false;
			}

			if (!equalsValue(this.bdPKValue, other.getBDPKValue())) {
				return false;
			}
			return true;
		}

		private boolean equalsValue(Object v1, Object v2) {
			if (v1 == null) {
				return (v2 == null);
			}
			return v1.equals(v2);
		}

	}

}
