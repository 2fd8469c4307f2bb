/*
 * Maintains an editable filter-condition grid for one entity and converts the rows the client
 * posts into a FilterCondition. It also opens F7 selection lists and text editors for single rows
 * and sends the chosen values back to the client. Per-control page-cache entries hold the state,
 * keyed by the control key plus a suffix: post data, condition, entity number, custom compare
 * types, and filter columns split into batches of ten. Instance fields serve as lazily filled
 * copies of these entries. Opening calls pack row context into a '$'-joined action id, and
 * closedCallBack picks the matching handler from that id's first segment.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.CoreSingleOrgContextHelper;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageProxy;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.control.events.FilterGridF7CloseCallBackEvent;
import kd.bos.form.control.events.FilterGridF7CloseCallBackListener;
import kd.bos.form.control.events.FilterGridValueClickEvent;
import kd.bos.form.control.events.FilterGridValueClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.SelectedRowCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.InteTimeZone;
import kd.bos.service.KDDateUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 过滤控件
 */
@KSObject
@SdkPublic
public class FilterGrid extends Container implements ICloseCallBack
{
	/**
	 * Map key under which each posted row carries its value list; getValueByFieldName reads it.
	 */
	private static final String VALUE = "value";
	
	/**
	 * In-memory copy of the batched page-cache columns; null means not loaded yet, so
	 * getFilterColumns and setFilterMetaData reload it from the cache.
	 */
	private List<Map<String, Object>> filterColumns;
	/**
	 * Held only on the instance, never written to the page cache; setFilterMetaData sends it to
	 * the client next to filterColumns.
	 */
	private List<Map<String, Object>> fieldColumns = new ArrayList<Map<String, Object>>();
	/**
	 * Whitelist applied by setFilterColumns; when it is empty, every column is kept.
	 */
	private List<String> filterFieldKeys = new ArrayList<>();
	private static final String CONSTANT_FILTER_COLUMNS = "filterColumns";
	private static final String FIELD_NAME = "fieldName";
	/**
	 * Resolved lazily by getMainEntityType and reset by setEntityNumber, so it follows the cached
	 * entity number.
	 */
	private MainEntityType mainEntityType;
	private String entityNumber;
	/**
	 * Lazily loaded copy of the condition cached under getFilterConditionKey; postBack and
	 * SetValue replace it.
	 */
	private FilterGridState filterGridState;
	
	/**
	 * Number of column maps serialized into each page-cache entry by setFilterColumns.
	 */
	private static final int REDISBATCHSIZE = 10;

	private static final String POSTDATACACHEKEY = "pd";
	private static final String FILTERCONDITIONKEY = "fc";

	/**
	 * Raw rows last posted by the client; null until loadPostDataCache or savePostData fills it.
	 */
	private List<Map<String, Object>> postData = null;

	private static final String REF_BILL_CALLBACK_PREFIX = "RefBill";
	private static final String SPAN_TYPE_FILTERGRID = "FilterGrid";

	/**
	 * Suffixes the control key, so each grid on a page keeps its own entries; a key "fg" gives
	 * "fg_pd".
	 */
	private String getPostDataKey() {
		return getKey() + "_" + POSTDATACACHEKEY;
		
	}

	private String getFilterConditionKey() {
		return getKey() + "_" + FILTERCONDITIONKEY;
	}

	private String getFilterColumnsKey() {
		return getKey() + "_" + CONSTANT_FILTER_COLUMNS;
	}

	/**
	 * Reads the cache only while the field is still null, then keeps returning that same list
	 * instance; never returns null, and gives an empty list when nothing has been posted.
	 */
	private List<Map<String, Object>> loadPostDataCache() {
		IPageCache pageCache = view.getService(IPageCache.class);
		if ((postData == null) && (pageCache.get(getPostDataKey()) != null)) {
			this.postData = (List) SerializationUtils.fromJsonStringToList(pageCache.get(getPostDataKey()), Map.class);
		}
		if (postData == null) {
			postData = new ArrayList<>();
		}
		return postData;
	}

	/**
	 * Writes the field and the page cache together so later reads in this request and in later
	 * requests agree.
	 */
	private void savePostData(List<Map<String, Object>> postData) {
		this.postData = postData;
		IPageCache pageCache = view.getService(IPageCache.class);
		pageCache.put(getPostDataKey(), SerializationUtils.toJsonString(postData));
	}

	/**
	 * Falls back to an empty condition when nothing is cached, so callers always get a state with
	 * a non-null condition.
	 */
	private FilterGridState loadFilterGridState() {
		IPageCache pageCache = view.getService(IPageCache.class);
		if ((filterGridState == null) && (pageCache.get(getFilterConditionKey()) != null)) {
			FilterCondition filterCondition = SerializationUtils
					.fromJsonString(pageCache.get(getFilterConditionKey()), FilterCondition.class);
			filterGridState = new FilterGridState(getKey(), filterCondition);
		}
		if (filterGridState == null) {
			filterGridState = new FilterGridState(getKey(), new FilterCondition());
		}
		return filterGridState;
	}

	/**
	 * Writes only the page cache; callers assign filterGridState themselves.
	 */
	private void saveFilterGridState(FilterCondition filterCondition) {
		IPageCache pageCache = view.getService(IPageCache.class);
		pageCache.put(getFilterConditionKey(), SerializationUtils.toJsonString(filterCondition));
	}

	/**
	 * Listeners run by f7Click before the list opens; the setter replaces the whole list rather
	 * than appending.
	 */
	List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

	public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
		return beforeF7SelectListeners;
	}

	public void setBeforeF7SelectListeners(List<BeforeFilterF7SelectListener> beforeF7SelectListeners) {
		this.beforeF7SelectListeners = beforeF7SelectListeners;
	}

	public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
		beforeF7SelectListeners.add(listener);
	}

	/**
	 * Consulted for each posted row in convertPostDataToFilterCondition and on each f7Click; a
	 * listener may cancel or supply another entity number.
	 */
	List<FilterGridF7ClickListener> filterGridF7ClickListeners = new ArrayList<>();

	public List<FilterGridF7ClickListener> getFilterGridF7ClickEvents() {
		return filterGridF7ClickListeners;
	}

	public void setFilterGridF7ClickEvents(List<FilterGridF7ClickListener> filterGridF7ClickListeners) {
		this.filterGridF7ClickListeners = filterGridF7ClickListeners;
	}

	public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
		filterGridF7ClickListeners.add(listener);
	}
	
	/**
	 * Listeners for value clicks; there is no setter, so they can only be appended.
	 */
	List<FilterGridValueClickListener> filterGridValueClickListeners = new ArrayList<>(10);
	
	public void addFilterGridValueClickListener(FilterGridValueClickListener listener) {
		filterGridValueClickListeners.add(listener);
	}
	
	@KSMethod
	public void filterGridValueClick(int row) {
		
		FilterGridValueClickEvent event = new FilterGridValueClickEvent(this, row);
		for (FilterGridValueClickListener filterGridValueClickListener : filterGridValueClickListeners) {
			filterGridValueClickListener.filterGridValueClick(event);
		}
	}

	List<FilterGridF7CloseCallBackListener> filterGridF7CloseCallBackListeners = new ArrayList<>();

	public List<FilterGridF7CloseCallBackListener> getFilterGridF7CloseCallBackListeners() {
		return filterGridF7CloseCallBackListeners;
	}

	public void setFilterGridF7CloseCallBackListeners(
			List<FilterGridF7CloseCallBackListener> filterGridF7CloseCallBackListeners) {
		this.filterGridF7CloseCallBackListeners = filterGridF7CloseCallBackListeners;
	}

	public void addFilterGridF7CloseCallBackListeners(FilterGridF7CloseCallBackListener listener) {
		filterGridF7CloseCallBackListeners.add(listener);
	}

	/**
	 * The page-cache entry wins over the field; the field is returned only when no entry exists,
	 * for example after setEntityNumber was never called.
	 */
	public String getEntityNumber() {
		String cacheKey = String.format("%s_%s_%s", getKey(), "prop", "entityNumber");
		IPageCache pageCache = getView().getService(IPageCache.class);
		if (pageCache.get(cacheKey) != null) {
			this.entityNumber = pageCache.get(cacheKey);
		}
		return this.entityNumber;
	}

	@KSMethod
	public void setEntityNumber(String entityNumber) {
		String currentEntityNumber = getEntityNumber();
		if ((!StringUtils.isBlank(entityNumber)) && (entityNumber.equalsIgnoreCase(currentEntityNumber))) {
			return;
		}

		String cacheKey = String.format("%s_%s_%s", getKey(), "prop", "entityNumber");
		IPageCache pageCache = getView().getService(IPageCache.class);
		pageCache.put(cacheKey, entityNumber);

		// Clearing the fields makes getMainEntityType resolve the type again from the new number,
		// and the columns, post data and condition load again from the cleared page cache.
		this.mainEntityType = null;
		this.filterColumns = null;
		this.postData = null;
		this.filterGridState = null;

		// Removing only the column count entry is enough for reads, because getCachedFilterColumns
		// reads batches by that count; custom compare types are not touched here.
		pageCache.remove(getFilterColumnsKey());
		pageCache.remove(getPostDataKey());
		pageCache.remove(getFilterConditionKey());
	}

	private String getFieldCompareTypeMapKey() {
		return getKey() + "_" + "fieldCompareTypeMapKey";
	}

	/**
	 * Null until compare types are added or read back from the page cache.
	 */
	private Map<String, List<CompareType>> fieldCompareTypeMap;

	@SdkInternal
	Map<String, List<CompareType>> getFieldCompareTypeMap() {
		if (fieldCompareTypeMap != null) {
			return fieldCompareTypeMap;
		}
		IPageCache pageCache = getView().getService(IPageCache.class);
		String fieldCompareTypeMapStr = pageCache.get(getFieldCompareTypeMapKey());
		if (StringUtils.isNotBlank(fieldCompareTypeMapStr)) {
			FilterCompareTypeList filterCompareTypeList = SerializationUtils
					.fromJsonString(fieldCompareTypeMapStr, FilterCompareTypeList.class);
			this.fieldCompareTypeMap = filterCompareTypeList.toFieldCompareTypeMap();
		}
		return this.fieldCompareTypeMap;
	}

	@SdkInternal
	private void setFieldCompareTypeMap(Map<String, List<CompareType>> fieldCompareTypeMap) {
		this.fieldCompareTypeMap = fieldCompareTypeMap;
		FilterCompareTypeList filterCompareTypeList = FilterCompareTypeList.create(fieldCompareTypeMap);
		IPageCache pageCache = getView().getService(IPageCache.class);
		pageCache.put(getFieldCompareTypeMapKey(), SerializationUtils.toJsonString(filterCompareTypeList));
	}

	public void addCustomCompareTypes(String fieldName, CompareType compareType) {
		addCustomCompareTypes(fieldName, Collections.singletonList(compareType));
	}

	/**
	 * Appends to any types already registered for the field and does not remove duplicates, so
	 * adding the same type twice keeps two entries; field names are matched exactly as given.
	 */
	public void addCustomCompareTypes(String fieldName, List<CompareType> compareTypes) {
		Map<String, List<CompareType>> compareTypeMap = getFieldCompareTypeMap();
		if (compareTypeMap == null) {
			compareTypeMap = new HashMap<>(1);
			// Copied into an ArrayList so later calls can append, even when the argument is the
			// fixed singletonList from the one-argument overload.
			compareTypeMap.put(fieldName, new ArrayList<>(compareTypes));
		} else {
			List<CompareType> existingTypes = compareTypeMap.get(fieldName);
			if (existingTypes == null) {
				existingTypes = new ArrayList<>(10);
			}
			existingTypes.addAll(compareTypes);
			compareTypeMap.put(fieldName, existingTypes);
		}
		setFieldCompareTypeMap(compareTypeMap);
	}

	/**
	 * Sets only the field, with no page-cache write, so a later getEntityNumber-based reset or a
	 * new request resolves the type again.
	 */
	public void setMainEntityType(MainEntityType mainEntityType) {
		this.mainEntityType = mainEntityType;
	}

	
	/**
	 * Resolution order: the held field, then the cached entity number, then the view model's own
	 * entity type.
	 */
	private MainEntityType getMainEntityType() {
		if ((mainEntityType == null) && (StringUtils.isNotBlank(getEntityNumber()))) {
			mainEntityType = EntityMetadataCache.getDataEntityType(getEntityNumber());
		} else if (mainEntityType == null) {
			mainEntityType = getView().getModel().getDataEntityType();
		}
		return mainEntityType;
	}

	public void setBtnStatus() {
		clientViewProxy.invokeControlMethod(getKey(), "setAddBtnStatus", Boolean.valueOf(true));
	}

	public List<Map<String, Object>> getFieldColumns() {
		return fieldColumns;
	}

	public void setFieldColumns(List<Map<String, Object>> fieldColumns) {
		this.fieldColumns = fieldColumns;
	}

	public List<String> getFilterFieldKeys() {
		return this.filterFieldKeys;
	}

	public void setFilterFieldKeys(List<String> filterFieldKeys) {
		this.filterFieldKeys = filterFieldKeys;
	}

	/**
	 * Rebuilds from batched cache entries on first use and returns an empty list, never null, when
	 * nothing is cached.
	 */
	public List<Map<String, Object>> getFilterColumns() {
		IPageCache pageCache = getView().getService(IPageCache.class);
		String filterColumnsKey = getFilterColumnsKey();
		if ((filterColumns == null) && (pageCache.get(filterColumnsKey) != null)) {
			filterColumns = getCachedFilterColumns(pageCache.get(filterColumnsKey), filterColumnsKey);
		}
		if (filterColumns == null) {
			filterColumns = new ArrayList<>();
		}
		return filterColumns;
	}

	/**
	 * Each column must have a fieldName when filterFieldKeys is non-empty, because it is matched
	 * against the keys ignoring case; then the kept columns are cached in batches.
	 */
	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		List<Map<String, Object>> matchedColumns = new ArrayList<>();
		for (Map<String, Object> filterColumn : filterColumns) {
			if (this.filterFieldKeys.isEmpty()) {
				matchedColumns.add(filterColumn);
			} else {
				for (String filterFieldKey : this.filterFieldKeys) {
					if (StringUtils.equalsIgnoreCase(filterColumn.get("fieldName").toString(), filterFieldKey)) {
						matchedColumns.add(filterColumn);
						break;
					}
				}
			}
		}
		this.filterColumns = matchedColumns;
		String filterColumnsKey = getFilterColumnsKey();
		IPageCache pageCache = getView().getService(IPageCache.class);
		int size = matchedColumns.size();
		List<Map<String, Object>> pageBatch = new ArrayList<>(size);
		// Stores the batch count, ceil(size / 10): 23 columns give "3", 20 give "2", and 0 gives
		// "0" with no batch entries.
		pageCache.put(filterColumnsKey, Integer.toString(size / REDISBATCHSIZE + (size % REDISBATCHSIZE == 0 ? 0 : 1)));
		for (int i = 1; i <= size; i++) {
			pageBatch.add(matchedColumns.get(i - 1));
			if (i % REDISBATCHSIZE == 0) {
				// Entries are numbered from 1; with 23 columns, entry _1 holds columns 1 to 10 and
				// _2 holds 11 to 20.
				pageCache.put(filterColumnsKey + "_" + i / REDISBATCHSIZE, SerializationUtils.toJsonString(pageBatch));
				pageBatch = new ArrayList<>();
			}
		}
		// Writes the last partial batch; for 23 columns, entry _3 holds columns 21 to 23, while 20
		// columns need no extra entry.
		if (size % REDISBATCHSIZE != 0) {
			pageCache.put(filterColumnsKey + "_" + (size / REDISBATCHSIZE + 1), SerializationUtils.toJsonString(pageBatch));
		}
	}

	/**
	 * Runs the same path as a client post, storing the rows and their converted condition, and
	 * then tells the client to load the rows.
	 */
	public void SetValue(List<Map<String, List<Object>>> value) {
		postBack(value);
		clientViewProxy.invokeControlMethod(getKey(), "loadCommonConditions", new Object[] { value });
	}

	
	public void SetValue(FilterCondition filterCondition) {
		// Clears the base control's posted value first, which also happens when the argument is
		// null and the method returns.
		super.postBack(null);
		if (filterCondition == null) {
			return;
		}
		FilterGridState myFilterGridState = new FilterGridState(getKey(), new FilterCondition());
		List<SimpleFilterRow> filterRows = new ArrayList<>();
		// The rows are copied into a fresh condition, so later changes to the held state do not
		// touch the caller's row list; the caller's condition itself is what gets cached.
		filterRows.addAll(filterCondition.getFilterRow());

		myFilterGridState.getFilterCondition().getFilterRow().addAll(filterRows);
		filterGridState = myFilterGridState;
		saveFilterGridState(filterCondition);

		clientViewProxy.invokeControlMethod(getKey(), "loadCommonConditions",
				myFilterGridState.getFilterCondition().createMetaData());
	}

	@Override
	@SdkInternal
	public void postBack(Object postValue) {
		// The client posts a list of row maps; the raw rows and the converted condition are both
		// cached.
		List<Map<String, Object>> state = (List) postValue;

		savePostData(state);
		filterGridState = convertPostDataToFilterCondition(state);
		saveFilterGridState(filterGridState.getFilterCondition());
	}

	/**
	 * Each posted row needs a compareType and a non-null value list. Rows for which a listener
	 * cancels the F7 event skip field validation and the empty-value check and are kept as posted.
	 */
	private FilterGridState convertPostDataToFilterCondition(List<Map<String, Object>> state) {
		FilterGridState newState = new FilterGridState(getKey(), new FilterCondition());
		for (Map<String, Object> map : state) {
			String leftBracket = (String) map.get("leftBracket");
			String compareType = map.get("compareType").toString();
			String fieldName = (String) map.get("fieldName");
			String rightBracket = (String) map.get("rightBracket");
			String logic = (String) map.get("logic");
			List<Object> valueList = (List) map.get("value");
			List<Object> idList = (List) map.get("baseDataIds");
			FilterGridF7ClickEvent f7ClickEvent = new FilterGridF7ClickEvent(this, fieldName);
			for (FilterGridF7ClickListener filterGridF7ClickConsumer : filterGridF7ClickListeners) {
				filterGridF7ClickConsumer.filterGridF7Click(f7ClickEvent);
			}
			MainEntityType dataEntityType;
			// A listener may point the field at another entity; otherwise the grid's main entity
			// is used.
			if (StringUtils.isEmpty(f7ClickEvent.getEntityNumber())) {
				dataEntityType = getMainEntityType();
			} else {
				dataEntityType = EntityMetadataCache.getDataEntityType(f7ClickEvent.getEntityNumber());
			}
			if (!f7ClickEvent.isCancel()) {
				FilterField filterField = FilterBuilder.getFilterField(dataEntityType, fieldName);
				// An unknown field is reported through EntityTracer and then thrown, so a single
				// bad row aborts the whole conversion.
				if (filterField == null) {
					KDBizException e = new KDBizException(BosErrorCode.fieldNotExist,
							new Object[] { dataEntityType.getName(),
									String.format(
											ResManager.loadKDString("%1$s，错误代码: %2$s", "FilterGrid_1", "bos-form-metadata",
													new Object[0]),
											fieldName, "FIELDNOTEXISTS000013") });
					Map<String, Object> tags = new HashMap<>(2);
					tags.put("fieldName", fieldName);
					tags.put("dataEntityType", dataEntityType);
					EntityTracer.throwException("FilterGrid", "convertPostDataToFilterCondition", null, e, tags);
					throw e;
				}
				String filterFieldName = filterField.getFieldName();
				// Strips the last path segment: "org.number" gives "org", and a name without a dot
				// is used whole.
				int lastIndexOf = filterFieldName.lastIndexOf(".");
				String preFitlerName = filterFieldName;
				if (lastIndexOf > -1) {
					preFitlerName = filterFieldName.substring(0, lastIndexOf);
				}
				CompareType fieldCompareType = FilterBuilder.getCompareType(preFitlerName, filterField, compareType,
						getFieldCompareTypeMap());

				List<String> newValueList = FilterUtil.getValidValues(valueList);
				// rows that need input but carry no valid value are dropped
				if ((newValueList.isEmpty()) && (fieldCompareType.isNeedInput())) {
					continue;
				}
			}

			// Built from the raw posted values, not from the validated list, so the stored row
			// keeps the values exactly as the client sent them.
			List<FilterValue> values = new ArrayList<>(10);
			for (Object value : valueList) {
				FilterValue filterValue = new FilterValue();
				filterValue.setValue(value);
				values.add(filterValue);
			}
			List<FilterValue> ids = new ArrayList<>(10);
			if (idList != null) {
				for (Object value : idList) {
					FilterValue filterValue = new FilterValue();
					filterValue.setValue(value);
					ids.add(filterValue);
				}
			}
			// Keeps the posted compareType string rather than the resolved CompareType.
			SimpleFilterRow simpleFilterRow = new SimpleFilterRow(leftBracket, compareType, fieldName, rightBracket,
					logic, values);
			simpleFilterRow.setBaseDataIds(ids);
			newState.put(simpleFilterRow);
		}
		return newState;
	}

	/**
	 * Pushes the list to the client as a field property; nothing is cached on the server.
	 */
	public void setFilterFields(List<?> filterColumns) {
		IClientViewProxy proxy = this.view.getService(IClientViewProxy.class);
		proxy.setFieldProperty(getKey(), "setFilterFields", filterColumns);
	}

	@Deprecated
	@SdkInternal
	public void setCompareFilterFields(List<?> filterColumns) {
		IClientViewProxy proxy = this.view.getService(IClientViewProxy.class);
		proxy.setFieldProperty(getKey(), "setCompareFilterFields", filterColumns);
	}

	@KSMethod
	@Deprecated
	@SdkInternal
	public void setEnabled(boolean value) {
		IClientViewProxy proxy = this.view.getService(IClientViewProxy.class);
		proxy.setFieldProperty(getKey(), "eb", Boolean.valueOf(value));
	}

	@SdkInternal
	private void setFilterMetaData(Consumer<List<Map<String, Object>>> onFilterMetaReady) {
		if (this.filterColumns == null) {
			IPageCache pageCache = getView().getService(IPageCache.class);
			String filterColumnsKey = getFilterColumnsKey();
			if (pageCache.get(filterColumnsKey) != null) {
				this.filterColumns = getCachedFilterColumns(pageCache.get(filterColumnsKey), filterColumnsKey);
			}
			if (this.filterColumns == null) {
				setFilterColumns(EntityTypeUtil.getInstance().getFilterColumns(getMainEntityType()));
			}
		}
		// The callback edits the live column maps, so its additions reach the client but are not
		// written back to the cached batches.
		if (onFilterMetaReady != null) {
			onFilterMetaReady.accept(this.filterColumns);
		}
		// The client expects exactly these two keys; the single-org helper may add more context to
		// the map before it is sent.
		Map<String, List<Map<String, Object>>> fieldMap = new HashMap<>();
		fieldMap.put("filterColumns", this.filterColumns);
		fieldMap.put("fieldColumns", this.fieldColumns);
		CoreSingleOrgContextHelper.createFilterGridSingleOrgContext(fieldMap, getMainEntityType());
		clientViewProxy.invokeControlMethod(getKey(), "createFilterColumns", fieldMap);
	}

	/**
	 * content is the batch count written by setFilterColumns; a non-numeric value makes parseInt
	 * throw, and a count of zero gives an empty list.
	 */
	private List<Map<String, Object>> getCachedFilterColumns(String content, String filterColumnsKey) {
		IPageCache pageCache = getView().getService(IPageCache.class);
		int batchsize = 0;
		List<Map<String, Object>> cacheFilterColumns = new ArrayList<>();
		if (content != null) {
			batchsize = Integer.parseInt(content);
		}
		if (batchsize > 0) {
			for (int i = 1; i <= batchsize; i++) {
				cacheFilterColumns.addAll(
						SerializationUtils.fromJsonStringToList(pageCache.get(filterColumnsKey + "_" + i),
								Map.class));
			}
		}
		return cacheFilterColumns;
	}

	public FilterGridState getFilterGridState() {
		// Loaded once per instance; later calls return the held state until postBack or SetValue
		// replaces it.
		if (filterGridState == null) {
			filterGridState = loadFilterGridState();
		}
		return filterGridState;
	}

	/**
	 * Steps: listeners may cancel or redirect the entity, a RefBill field opens the bill list, and
	 * any other field opens a basedata list with a main-org filter, the current row's preselection
	 * and listener changes. A '$'-joined action id carries the row context to
	 * closeCallBackForBaseData.
	 */
	public void f7Click(String entityId, String fieldName, String compareTypeId, int clientType, int rowIndex) {
		FilterGridF7ClickEvent f7ClickEvent = new FilterGridF7ClickEvent(this, fieldName);
		for (FilterGridF7ClickListener filterGridF7ClickConsumer : filterGridF7ClickListeners) {
			filterGridF7ClickConsumer.filterGridF7Click(f7ClickEvent);
		}
		// Cancellation here stops before the field lookup, so listeners can take over fields the
		// entity does not have.
		if (f7ClickEvent.isCancel()) {
			return;
		}
		MainEntityType mainType = StringUtils.isBlank(f7ClickEvent.getEntityNumber()) ? getMainEntityType()
				: EntityMetadataCache.getDataEntityType(f7ClickEvent.getEntityNumber());

		FilterField filterField = FilterField.create(mainType, fieldName);
		if (filterField == null) {
			KDBizException e = new KDBizException(BosErrorCode.fieldNotExist,
					new Object[] { mainType.getName(),
							String.format(
									ResManager.loadKDString("%1$s，错误代码: %2$s", "FilterGrid_1", "bos-form-metadata",
											new Object[0]),
									fieldName, "FIELDNOTEXISTS000014") });
			Map<String, Object> tags = new HashMap<>(2);
			tags.put("mainEntityType", mainType);
			tags.put("fieldName", fieldName);
			EntityTracer.throwException("FilterGrid", "f7Click", null, e, tags);
			throw e;
		}

		// Referenced-bill fields use their own list form and callback format, so the basedata path
		// below is skipped.
		if ((filterField != null) && (filterField.getLatestParent() instanceof RefBillProp)) {
			showRefBillF7Form(fieldName, true, true, null, "setF7Value", -1, -1, filterField);
			return;
		}
		// For item-class fields the reference entity is taken from another row's type value
		// instead of entityId.
		String refEntityId = getF7RefEntityId(filterField, entityId, rowIndex);
		// Any latest parent that is not a RefBill property is treated as a basedata field from
		// here on.
		IBasedataField basedataProp = (IBasedataField) filterField.getLatestParent();
		List<QFilter> qFilters = new ArrayList<>();
		IDataEntityType parent = ((IDataEntityProperty) basedataProp).getParent();
		// Only the main-org field of a bill entity gets the permission filter for the main
		// organisation.
		if ((EntityTypeUtil.isMainOrgProp((IDataEntityProperty) basedataProp))
				&& ((parent instanceof BillEntityType))) {
			QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter(basedataProp, parent.getName(), "", null, "",
					-1, "47150e89000000ac");
			if (mainOrgFilter != null) {
				qFilters.add(mainOrgFilter);
			}
		}
		int index = 0;
		List<Object> filterValues = new ArrayList<>(10);
		boolean isSelectedId = false;
		// Only the posted row at position rowIndex, and only when its field name equals fieldName,
		// supplies the preselection; once index passes rowIndex no later row can match.
		for (Map<String, Object> map : loadPostDataCache()) {
			String postFieldName = (String) map.get("fieldName");
			List<Object> valueList = (List) map.get("value");
			Object baseDataIds = map.get("baseDataIds");
			if ((index != rowIndex) || (!fieldName.equals(postFieldName))) {
				index++;
			} else {

				// Selected ids are preferred over display values; blank entries are dropped from
				// either list.
				if ((baseDataIds != null) && (!((List) baseDataIds).isEmpty())) {
					isSelectedId = true;
					for (Object object : (List) baseDataIds) {
						if ((object != null) && (StringUtils.isNotEmpty(object.toString()))) {
							filterValues.add(object);
						}
					}
				} else {
					for (Object filterValue : valueList) {
						if ((filterValue != null) && (StringUtils.isNotEmpty(filterValue.toString())))
							filterValues.add(filterValue);
					}
				}
				break;
			}
		}
		// Whether the list allows multi-select comes from the chosen compare type; listeners may
		// change it through the event.
		BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(refEntityId, filterField.getRefPropKey(),
				filterField.getCompareType(compareTypeId).isMulti(), fieldName, new Object[0], qFilters);
		evt.setRowIndex(rowIndex);
		for (BeforeFilterF7SelectListener listener : beforeF7SelectListeners) {
			listener.beforeF7Select(evt);
		}
		if (evt.isCancel()) {
			return;
		}
		ListShowParameter para;
		if (evt.isMulti()) {
			para = CoreShowFormHelper.createShowListForm(evt.getRefEntityId(), true);
		} else {
			para = CoreShowFormHelper.createShowListForm(evt.getRefEntityId(), false);
		}
		para.setUseOrgId(evt.getUseOrgId());
		para.setCustomParams(evt.getCustomParams());

		// Organisation fields lock the list to their org function when they have one and unlock it
		// otherwise.
		if ((basedataProp instanceof OrgProp)) {
			String orgFuncID = ((OrgProp) basedataProp).getOrgFunc();
			if (orgFuncID == null) {
				para.setCustomParam("islockfunc", Boolean.valueOf(false));
			} else {
				para.setCustomParam("islockfunc", Boolean.valueOf(true));
				para.setCustomParam("orgFuncId", orgFuncID);
			}
		}
		QFilter approvedQFilter = PermissionFilterUtil
				.getApprovedFilter(EntityMetadataCache.getDataEntityType(entityId));
		if (approvedQFilter != null) {
			qFilters.add(approvedQFilter);
		}
		// Ids are preselected directly; plain values are matched through the reference property
		// key instead.
		if (!filterValues.isEmpty()) {
			if (isSelectedId) {
				para.setSelectedRows(filterValues.toArray(new Object[0]));
			} else {
				para.setSelectedRowCondition(new SelectedRowCondition(filterValues, filterField.getRefPropKey()));
			}
		}
		para.getListFilterParameter().setQFilters(evt.getMergeQFilters());
		para.setF7ClickByFilter(true);
		Object showDisabledCheckbox = evt.getCustomParams().get("showDisabledCheckbox");
		// A listener can turn the filter-click mode off by setting the custom param to the string
		// "false".
		if ((showDisabledCheckbox != null) && ("false".equals(showDisabledCheckbox.toString()))) {
			para.setF7ClickByFilter(false);
		}
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(getKey());
		// Format: refEntityId$clientType$rowIndex$refPropKey$fieldName$entityNumber, read by
		// closeCallBackForBaseData in this order.
		closeCallBack.setActionId(evt.getRefEntityId() + "$" + clientType + "$" + rowIndex + "$"
				+ evt.getRefPropKey() + "$" + fieldName + "$"
				+ (f7ClickEvent.getEntityNumber() == null ? "" : f7ClickEvent.getEntityNumber()));
		para.setCloseCallBack(closeCallBack);
		view.showForm(para);
	}

	/**
	 * For an ItemClassProp source field, the reference entity is the first non-blank value of a
	 * row whose field is the item class's type property. Rows are searched backward from rowIndex
	 * - 1 to 0 and then forward to the end; with rowIndex 2 and five rows, the order is 1, 0, 3,
	 * 4. Other fields return defEntityId.
	 */
	private String getF7RefEntityId(FilterField filterField, String defEntityId, int rowIndex) {
		String refEntityId = defEntityId;
		if ((filterField.getSrcFieldProp() instanceof ItemClassProp)) {
			ItemClassProp itemClassProp = (ItemClassProp) filterField.getSrcFieldProp();
			FilterGridState myFilterGridState = getFilterGridState();
			if ((myFilterGridState != null) && (myFilterGridState.getFilterCondition() != null)
					&& (myFilterGridState.getFilterCondition().getFilterRow() != null)) {
				for (int i = rowIndex - 1; i >= 0; i--) {
					if (i < myFilterGridState.getFilterCondition().getFilterRow().size()) {
						SimpleFilterRow row = myFilterGridState.getFilterCondition().getFilterRow()
								.get(i);
						if (StringUtils.equals(String.valueOf(row.getFieldName()), itemClassProp.getTypePropName())) {
							String value = String.valueOf(row.getValue().get(0).getValue());
							if (StringUtils.isNotBlank(value)) {
								refEntityId = value;
								return refEntityId;
							}
						}
					}
				}
				for (int i = rowIndex + 1; i < myFilterGridState.getFilterCondition().getFilterRow().size(); i++) {
					SimpleFilterRow row = myFilterGridState.getFilterCondition().getFilterRow()
							.get(i);
					if (StringUtils.equals(String.valueOf(row.getFieldName()), itemClassProp.getTypePropName())) {
						String value = String.valueOf(row.getValue().get(0).getValue());
						if (StringUtils.isNotBlank(value)) {
							refEntityId = value;
							return refEntityId;
						}
					}
				}
			}
		}
		return refEntityId;
	}

	@SdkInternal
	public void ShowTextForm() {
	}

	@Override
	@SdkInternal
	public void bindData(BindingContext bctx) {
		MainEntityType mainEntityType = getMainEntityType();
		// Date-time columns get the server's current date or time in "today" before the columns
		// are sent.
		setFilterMetaData (conditions -> {
			for (Map<String, Object> condition : conditions) {
				IDataEntityProperty prop = mainEntityType.getProperty((String) condition.get("fieldName"));
				if (prop instanceof DateTimeProp) {
	
					// DateProp columns get today's date and other DateTimeProp columns the current
					// moment.
					condition.put("today", prop instanceof DateProp ? KDDateUtils.today(): KDDateUtils.now());
				}
			}
		});
		// Column metadata is sent first, then the base container binds its own data.
		super.bindData(bctx);
	}

	/**
	 * Action id format is text$rowIndex$fieldName, as built by fieldValueClick.
	 */
	private void closeCallBackForText(ClosedCallBackEvent e, String[] actionIds) {
		Object value = e.getReturnData();
		int rowIndex = Integer.parseInt(actionIds[1]);
		String fieldName = actionIds[2];
		IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
		Map<String, Object> clientMeta = new HashMap<>();
		clientMeta.put("fieldName", fieldName);
		clientMeta.put("rowIndex", Integer.valueOf(rowIndex));
		// A multi-line text result becomes an array, which is what the client's setFieldValue
		// expects for such rows.
		value = convertMultiValueToArray(value);
		clientMeta.put("value", value);
		viewProxy.invokeControlMethod(this.key, "setFieldValue", clientMeta);
	}

	/**
	 * Commas and newlines both separate entries: "a,b\nc" gives ["a","b","c"], and a null or blank
	 * value gives "". String.split drops trailing empty entries, so "a,b," gives ["a","b"].
	 */
	private Object convertMultiValueToArray(Object value) {
		if ((value == null) || ("".equals(value.toString().trim()))) {
			return "";
		}
		String s = value.toString().trim();

		s = s.replaceAll(",", "\n");
		String[] array = s.split("\n");
		return array;
	}

	/**
	 * Listeners may cancel and send their own values instead. Otherwise a change to the main
	 * organisation refreshes the column metadata with that organisation's time zone before the
	 * selection is sent to the client.
	 */
	private void closeCallBackForBaseData(ClosedCallBackEvent e, String[] actionIds) {
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}
		String methodName = "setF7Value";
		ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
		if (rows == null) {
			return;
		}
		String entityId = actionIds[0];
		int clientType = Integer.parseInt(actionIds[1]);
		int rowIndex = Integer.parseInt(actionIds[2]);
		String fieldKey = actionIds[3];
		String fieldName = actionIds[4];

		String selfEntityNumber = null;
		// String.split drops trailing empty strings, so when f7Click appended an empty entity
		// number the array has only five entries.
		if (actionIds.length >= 6) {
			selfEntityNumber = actionIds[5];
		}
		FilterGridF7CloseCallBackEvent f7CloseCallBackEvent = new FilterGridF7CloseCallBackEvent(this, fieldName);
		for (FilterGridF7CloseCallBackListener closeCallBackListener : this.filterGridF7CloseCallBackListeners) {
			closeCallBackListener.filterGridF7CloseCallBack(f7CloseCallBackEvent);
		}
		if (f7CloseCallBackEvent.isCancel()) {
			// On cancel only the listener's values are sent, and the value key is omitted when it
			// supplied none.
			Map<String, Object> clientMeta = new HashMap<>();
			clientMeta.put("fieldName", fieldName);
			clientMeta.put("clientType", Integer.valueOf(clientType));
			clientMeta.put("rowIndex", Integer.valueOf(rowIndex));
			if (!f7CloseCallBackEvent.getValues().isEmpty()) {
				clientMeta.put("value", f7CloseCallBackEvent.getValues());
			}
			IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
			viewProxy.invokeControlMethod(getKey(), methodName, clientMeta);
			return;
		}
		MainEntityType dataEntityType;
		if (StringUtils.isEmpty(selfEntityNumber)) {
			dataEntityType = getMainEntityType();
		} else {
			dataEntityType = EntityMetadataCache.getDataEntityType(selfEntityNumber);
		}
		String mainOrgKey = dataEntityType.getMainOrg();
		// Only the first path segment is compared: "org.name" matches a main org key "org".
		if ((StringUtils.isNotBlank(mainOrgKey)) && (StringUtils.isNotBlank(fieldName))
				&& (mainOrgKey.equalsIgnoreCase(fieldName.split("\\.")[0]))) {
			Object[] pkIds = rows.getPrimaryKeyValues();
			setFilterMetaData( conditions -> {
				for (Map<String, Object> condition : conditions) {
					IDataEntityProperty prop = dataEntityType.getProperty((String) condition.get("fieldName"));
					if ((prop instanceof DateTimeProp)) {
						DateTimeProp datetimeProp = (DateTimeProp) prop;
						InteTimeZone zone = null;
						Set<String> timeZoneDescs = new HashSet<>();
						// Org time-zone fields need all selected organisations in one zone. One
						// distinct zone is sent with the column, and two or more abort the
						// selection with an error.
						if ((pkIds != null) && (pkIds.length > 0)
								&& (InteTimeZone.TransType.get(datetimeProp.getTimeZoneTransType()) == InteTimeZone.TransType.OrgTimeZone)) {
							for (Object orgId : pkIds) {
								// Primary keys are cast to Long, so organisations must use long
								// keys.
								zone = datetimeProp.getTimeZone((Long) orgId);
								timeZoneDescs.add(zone.getTimeZoneDesc());
							}
							if (timeZoneDescs.size() == 1) {
								condition.put("timeZone", timeZoneDescs.iterator().next());
							} else {
								condition.put("timeZone", "");
								if (timeZoneDescs.size() > 1) {
									throw new KDBizException(
											ResManager.loadKDString("当存在时区转换类型为组织时区的长日期字段时，过滤条件只能选择同一时区的组织！",
													"FilterGrid_2", "bos-form-metadata", new Object[0]));
								}
							}
						}
						if (zone == null) {
							zone = datetimeProp.getTimeZone(0L);
						}
						condition.put("today", prop instanceof DateProp ? KDDateUtils.today(): KDDateUtils.now());
					}
				}
			});
		}
		// The list's entity comes from the action id; it is cast to BasedataEntityType when the
		// value is sent.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		MessageProxy.sendBaseDataSetValueAction(getKey(), fieldKey, fieldName, (BasedataEntityType) entityType,
				rows, getView(), clientType, rowIndex, methodName);
	}

	@Override
	@SdkInternal
	public void closedCallBack(ClosedCallBackEvent e) {
		// "text" is matched exactly and "RefBill" ignoring case; any other first segment is
		// treated as a basedata action id.
		String[] actionIds = e.getActionId().split("\\$");
		if ("text".equals(actionIds[0])) {
			closeCallBackForText(e, actionIds);
		} else if ("RefBill".equalsIgnoreCase(actionIds[0])) {
			closeCallBackForRefBill(e, actionIds);
		} else {
			closeCallBackForBaseData(e, actionIds);
		}
	}

	/**
	 * Only fields whose filter control type is "text" open an editor; other types do nothing. The
	 * form defaults to bos_multitext when no form id is given.
	 */
	public void fieldValueClick(String entityId, String fieldName, String compareTypeId, int clientType, int rowIndex) {
		if (entityId == null) {
			entityId = "bos_multitext";
		}

		MainEntityType entityType = getMainEntityType();
		if (entityType == null) {
			throw new KDBizException(BosErrorCode.fieldNotExist, new Object[] { entityType, entityType });
		}
		FilterField filterColumn = FilterField.create(entityType, fieldName);
		if (filterColumn == null) {
			KDBizException e = new KDBizException(BosErrorCode.fieldNotExist,
					new Object[] { entityType.getName(), fieldName });
			Map<String, Object> tags = new HashMap<>(2);
			tags.put("fieldName", fieldName);
			tags.put("entityType", entityType);
			EntityTracer.throwException("FilterGrid", "fieldValueClick", null, e, tags);
			throw e;
		}
		if ("text".equals(filterColumn.getFilterControlType())) {
			Object value = getValueByFieldName(fieldName, loadPostDataCache(), rowIndex);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(entityId);

			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The row's current value is passed to the editor under "params", so it opens
			// prefilled.
			showParameter.setCustomParam("params", value);

			showParameter.setCaption(filterColumn.getCaption().toString());
			CloseCallBack closeCallBack = new CloseCallBack();
			closeCallBack.setControlKey(getKey());
			// Format: text$rowIndex$fieldName, parsed by closeCallBackForText.
			closeCallBack.setActionId(filterColumn.getFilterControlType() + "$" + rowIndex + "$" + fieldName);
			showParameter.setCloseCallBack(closeCallBack);
			view.showForm(showParameter);
		}
	}

	/**
	 * Because index rises on every pass, it equals i, so only the row at position rowindex is
	 * checked; it returns that row's value when its field matches and "" otherwise or when filter
	 * is null.
	 */
	private Object getValueByFieldName(String fieldName, List<Map<String, Object>> filter, int rowindex) {
		Object value = "";
		if (filter == null) {
			return "";
		}
		int index = 0;
		for (int i = 0; i < filter.size(); i++) {
			Map<String, Object> map = filter.get(i);

			if ((map.get("fieldName").equals(fieldName)) && (index == rowindex)) {

				value = map.get(VALUE);
				break;
			}

			index++;
		}
		return value;
	}

	/**
	 * Opens a modal 960 by 580 list of the referenced bill entity when isLookUP is set. Ids of a
	 * long primary key are parsed, with blank ids becoming 0, and the action id is read by
	 * closeCallBackForRefBill. f7Click passes -1 for clientType and rowIndex and no selected ids.
	 */
	private void showRefBillF7Form(String fieldName, boolean isMulti, boolean isLookUP, List<String> selectedIds,
			String clientMethodName, int clientType, int rowIndex, FilterField filterField) {
		RefBillProp refBillProp = (RefBillProp) filterField.getLatestParent();
		RefEntityType refEntityType = (RefEntityType) refBillProp.getComplexType();
		String refEntityId = refEntityType.getName();

		ListShowParameter para = new ListShowParameter();
		para.setBillFormId(refEntityId);
		if (isLookUP) {
			para.setLookUp(true);

			para.getOpenStyle().setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("960px");
			css.setHeight("580px");
			para.getOpenStyle().setInlineStyleCss(css);
			para.setF7Style(2);
		}
		para.setFormId("bos_listf7");
		FormConfig listFormConfig = FormMetadataCache.getListFormConfig(refEntityId);
		para.setCaption(listFormConfig.getCaption().toString());
		para.setMultiSelect(isMulti);
		para.setShowTitle(false);
		para.setHasRight(true);
		para.setShowUsed(false);
		para.setShowApproved(true);
		// Filter-click mode is applied only when the property does not restrict the list to
		// audited bills.
		if (!refBillProp.isShowOnlyAudited()) {
			para.setF7ClickByFilter(true);
		}

		if ((selectedIds != null) && (selectedIds.size() > 0)) {
			if ((refEntityType.getPrimaryKey() instanceof LongProp)) {

				List<Object> pkIds = new ArrayList<>(selectedIds.size());
				for (String selectedId : selectedIds) {
					long pkId = StringUtils.isBlank(selectedId) ? 0L : Long.parseLong(selectedId);
					pkIds.add(Long.valueOf(pkId));
				}
				para.setSelectedRows(pkIds.toArray());
			} else {
				para.setSelectedRows(selectedIds.toArray());
			}
		}
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(getKey());
		String refPropKey = filterField.getRefPropKey();
		// Format: RefBill$refEntityId$clientType$rowIndex$refPropKey$clientMethodName$fieldName;
		// indices 1 to 6 are read on close.
		closeCallBack.setActionId("RefBill$" + refEntityId + "$" + clientType + "$" + rowIndex + "$" + refPropKey
				+ "$" + clientMethodName + "$" + fieldName);
		para.setCloseCallBack(closeCallBack);
		getView().showForm(para);
	}

	private void closeCallBackForRefBill(ClosedCallBackEvent e, String[] actionIds) {
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}
		int clientType = Integer.parseInt(actionIds[2]);
		int rowIndex = Integer.parseInt(actionIds[3]);
		String fieldKey = actionIds[4];
		String clientMethodName = actionIds[5];
		String fieldName = actionIds[6];

		ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
		if (rows == null) {
			return;
		}
		// A cleared selection sends empty id and value lists so the client empties the row.
		if (rows.isClearFlag()) {
			MessageProxy.sendBaseDataSetValueAction(getKey(), fieldName, getView(), clientType, rowIndex,
					clientMethodName, new ArrayList(), new ArrayList());
			return;
		}
		BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(actionIds[1]);

		// setCommonF7Value is handled by the ref-bill helper; other client methods get ids and
		// display values built here.
		if ("setCommonF7Value".equals(clientMethodName)) {
			MessageProxy.sendRefBillSetValueAction(getKey(), fieldKey, fieldName, billEntityType, rows, getView(),
					clientType, rowIndex, clientMethodName);
		} else {
			List<Object> pkValues = new ArrayList<>();
			if (!rows.isEmpty()) {
				for (ListSelectedRow row : rows) {
					pkValues.add(row.getPrimaryKeyValue());
				}
			}
			// Ids come from the bills actually loaded, so selected keys with no loaded bill are
			// left out.
			Map<Object, DynamicObject> mapObjects = getModel().loadReferenceDataBatch((IDataEntityType) billEntityType,
					pkValues.toArray(new Object[0]));

			List<String> ids = new ArrayList<String>(10);

			for (DynamicObject entry : mapObjects.values()) {
				ids.add(entry.getPkValue().toString());
			}

			// Display values come from the referenced field, falling back to the bill number
			// property when fieldKey is not found.
			IDataEntityProperty property = billEntityType.findProperty(fieldKey);
			if (property == null) {
				property = billEntityType.getProperty(billEntityType.getBillNo());
			}

			List<Object> values = new ArrayList<Object>();
			if (property != null) {
				// Null display values are skipped, so values can be shorter than ids and no longer
				// line up with them by position.
				for (DynamicObject entry : mapObjects.values()) {
					Object value = property.getValue(entry);
					if (value != null) {
						values.add(value.toString());
					}
				}
			}

			MessageProxy.sendBaseDataSetValueAction(getKey(), fieldName, getView(), clientType, rowIndex,
					clientMethodName, ids, values);
		}
	}

	/**
	 * Pairs a control key with a FilterCondition; put appends rows to that condition in order, and
	 * setState returns the condition it was given.
	 */
	public static class FilterGridState {
		private String key;
		private FilterCondition filterCondition;

		public FilterGridState(String key, FilterCondition filterCondition) {
			this.key = key;
			this.filterCondition = filterCondition;
		}

		public final String getKey() {
			return this.key;
		}

		public FilterCondition getFilterCondition() {
			return this.filterCondition;
		}

		public FilterCondition setState(FilterCondition filterCondition) {
			this.filterCondition = filterCondition;
			return filterCondition;
		}

		public void put(SimpleFilterRow simpleFilterRow) {
			this.filterCondition.addFilterRow(simpleFilterRow);
		}
	}
}
