/*
 * Edits a start-date field and an end-date field through one control that shows them as a single
 * comma-joined text. postBack parses a two-part string and writes both model fields, holding off
 * bindData for the start write unless only the start value changed. bindData and getBindingValue
 * build the display text with getValue, and focus opens a "daterange" selection form whose result
 * closedCallBack posts back and then shows. Limits set through setMinDate and setMaxDate go to the
 * client as a grid column editor property or as control metadata. Region type 2 of the start
 * property selects a date-time pattern; any other value selects date only.
 */
package kd.bos.form.field;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.InteTimeZone;
import kd.bos.service.TimeService;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 日期区间编辑框类，主要作用是显示日期区间编辑界面，以及截取可显示的日期区间文本。
 * 
 */
@KSObject
@SdkPublic
public class DateRangeEdit extends FieldEdit implements ICloseCallBack {

	private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	private static final String YYYY_MM_DD = "yyyy-MM-dd";
	/**
	 * Most methods look this key up in the model and cast the result to DateTimeProp, so it must
	 * name a date-time property.
	 */
	private String startDateFieldKey;
	private String endDateFieldKey;
	// 过滤相关逻辑
	// >= 的右编码为39
	private String aboveEqual = "39";
	// <= 的右编码为16
	private String belowEqual = "16";
	/**
	 * 允许绑定日期数据的标识，默认为真，取值限制在对象内部
	 */
	private boolean allowBindData = true;
	private Log log = LogFactory.getLog(DateRangeEdit.class);

	/**
	 * 返回设置过滤条件后的视图字段Keys
	 */
	@Override
	public Set<String> getFilterKeys() {
		// A HashSet is used, so equal start and end keys yield one entry.
		Set<String> set = new HashSet<String>();
		set.add(this.getStartDateFieldKey());
		set.add(this.getEndDateFieldKey());
		return set;
	}

	/**
	 * 获取开始日期控件Key
	 * 
	 * @return 开始日期控件Key
	 */
	@KSMethod
	@SimplePropertyAttribute
	public String getStartDateFieldKey() {
		return startDateFieldKey;
	}

	/**
	 * 设置开始日期控件Key
	 * 
	 * @param startDateFieldKey
	 */
	public void setStartDateFieldKey(String startDateFieldKey) {
		// The key is trimmed, so a null argument fails with a NullPointerException.
		this.startDateFieldKey = startDateFieldKey.trim();
	}

	/** 获取结束日期控件Key
	 * @return 结束日期控件Key
	 */
	@KSMethod
	@SimplePropertyAttribute
	public String getEndDateFieldKey() {
		return endDateFieldKey;
	}

	/** 设置结束日期控件Key
	 * @param endDateFieldKey
	 */
	public void setEndDateFieldKey(String endDateFieldKey) {
		this.endDateFieldKey = endDateFieldKey.trim();
	}

	@Override
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
		IDataModel model = this.view.getService(IDataModel.class);
		IDataEntityProperty prop = model.getProperty(this.startDateFieldKey);
		SimpleDateFormat simpleDateFormat;
		// Region type 2 parses "yyyy-MM-dd HH:mm:ss"; every other type parses "yyyy-MM-dd".
		if (((DateTimeProp) prop).getRegionType() == 2) {
			simpleDateFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
		} else {
			simpleDateFormat = new SimpleDateFormat(YYYY_MM_DD);
		}
		Date startDate = null;
		Date endDate = null;
		try {
			if (value != null) {
				// Only a value with exactly two comma-separated parts is parsed, an empty part as no
				// date. Null or any other shape sets both fields to null.
				String[] dates = value.toString().split(",", -1);
				// For example "A," splits into ["A", ""], so the start is parsed and the end
				// becomes null.
				if (dates.length == 2) {
					startDate = StringUtils.isBlank(dates[0]) ? null : simpleDateFormat.parse(dates[0]);
					endDate = StringUtils.isBlank(dates[1]) ? null : simpleDateFormat.parse(dates[1]);
				}
			}
			IDataModel dataModel = this.view.getModel();
			IDataEntityProperty startDateProp = dataModel.getProperty(this.startDateFieldKey);
			IDataEntityProperty endDateProp = dataModel.getProperty(this.endDateFieldKey);
			Object oldStartDateValue;
			Object oldEndDateValue;
			// Old values come from local storage: the entry row at rowIndex when an entry key is
			// set, otherwise the header entity.
			if (StringUtils.isNotBlank(this.getEntryKey())) {
				// 直接读取分录行本地存储中的旧值
				DynamicObject rowDynamicObject = dataModel.getEntryRowEntity(this.getEntryKey(), rowIndex);
				oldStartDateValue = rowDynamicObject.getDataStorage().getLocalValue(startDateProp);
				oldEndDateValue = rowDynamicObject.getDataStorage().getLocalValue(endDateProp);
			} else {
				oldStartDateValue = dataModel.getDataEntity().getDataStorage().getLocalValue(startDateProp);
				oldEndDateValue = dataModel.getDataEntity().getDataStorage().getLocalValue(endDateProp);
			}
			/* 避免同时触发2次setValue, 要反绑定2次 */
			boolean isOnlyStartDateChanged = !isValueEquals(oldStartDateValue, startDate)
					&& isValueEquals(oldEndDateValue, endDate);
			// Binding is turned off for the start write unless only the start differs, so normally
			// only the end write can refresh the display; when only the start changes, the end
			// write stores an equal value and the start write keeps binding.
			if (!isOnlyStartDateChanged) {
				this.setAllowBindData(false);
			}
			dataModel.setValue(this.startDateFieldKey, startDate, rowIndex, parentRowIndex);
			// Binding is turned back on before the end write in both cases.
			this.setAllowBindData(true);
			dataModel.setValue(this.endDateFieldKey, endDate, rowIndex, parentRowIndex);
		} catch (ParseException e) {
			// Text that does not match the chosen pattern surfaces as a parse error.
			throw new KDBizException(e, BosErrorCode.parse, e.toString());
		}

	}

	/** 判断2值是否相等
	 * @param v1
	 * @param v2
	 * @return
	 */
	private boolean isValueEquals(Object v1, Object v2) {
		// Two nulls count as equal; a null old value never equals a non-null new one; otherwise
		// equals decides, which for Date compares milliseconds.
		if ((v1 == null) && (v2 == null))
			return true;
		if (v1 == null)
			return false;
		return v1.equals(v2);
	}

	/** 设置是否允许绑定日期数据的标识，2次同时触发setValue会导致反绑定2次
	 * @param allowBindData true-可以绑定,false-不允许绑定
	 */
	protected void setAllowBindData(boolean allowBindData) {
		this.allowBindData = allowBindData;
	}

	/** 是否允许绑定日期数据
	 * @return true-可以绑定,false-不允许绑定
	 */
	protected boolean isAllowBindData() {
		return this.allowBindData;
	}

	@Override
	public Object getBindingValue(BindingContext bctx) {
		// Both values are read from the binding context's entity, not from the current model row.
		Object startDate = getBindingValue(this.startDateFieldKey, bctx);
		Object endDate = getBindingValue(this.endDateFieldKey, bctx);
		return this.getValue(startDate, endDate);
	}

	@Override
	public void bindData(BindingContext bctx) {
		// While the flag is false, nothing is sent to the client, including the time sync below.
		if (!this.isAllowBindData()) {
			return;
		}
		Object startDate = getBindingValue(this.startDateFieldKey, bctx);
		Object endDate = getBindingValue(this.endDateFieldKey, bctx);
		// The formatted pair goes to the client at the binding context's row.
		setValue(getValue(startDate, endDate), bctx.getRowIndex());

		// 同步日期选择器中的本地时间
		Map<String, Object> meta = new HashMap<>();
		meta.put("k", this.getFieldKey());
		TimeService svc = new TimeService();
		// Today's date, formatted in the system time zone, is sent with the field key in a client
		// action named "u".
		meta.put("today", InteTimeZone.getSysTimeZone().format(svc.today()));
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.addAction("u", meta);
	}

	@SdkInternal
	protected Object getValue(Object startDate, Object endDate) {
		IDataModel dataModel = this.view.getService(IDataModel.class);
		IDataEntityProperty prop = dataModel.getProperty(this.startDateFieldKey);
		// Date-time properties give "start, end" with a space after the comma, using the
		// property's own date format, e.g. start A and end null gives "A, "; other properties give
		// "start,end" with no space.
		if (prop instanceof DateTimeProp) {
			StringBuilder sb = new StringBuilder();
			if (startDate != null)
				sb.append(
						(startDate instanceof Date) ? ((DateTimeProp) prop).getDateFormat().format(startDate)
								: startDate.toString());
			sb.append(", ");
			if (endDate != null) {
				sb.append((endDate instanceof Date) ? ((DateTimeProp) prop).getDateFormat().format(endDate)
						: endDate.toString());
			} else {
				sb.append("");
			}
			return sb.toString();
		}
		return (startDate == null ? "" : startDate.toString()) + "," + (endDate == null ? "" : endDate.toString());
	}

	private void setValue(Object v, int row) {
		IDataModel dataModel = this.view.getService(IDataModel.class);
		IDataEntityProperty prop = dataModel.getProperty(this.startDateFieldKey);
		// Entry fields are set in the entry grid cell at row; header fields get their "v" property
		// set.
		if (prop.getParent() instanceof EntryType) {
			EntryGrid grid = this.getEntryGrid();
			clientViewProxy.setEntryFieldValue(grid, getFieldKey(), row, v);
		} else {

			clientViewProxy.setFieldProperty(this.getKey(), "v", v);
		}
	}

	public Object getBindingValue(String fieldkey, BindingContext bctx) {
		IDataModel dataModel = this.view.getService(IDataModel.class);
		IDataEntityProperty prop = dataModel.getProperty(fieldkey);
		// Reads the named property from the binding context's entity.
		return prop.getValue(bctx.getDataEntity());
	}

	public void focus() {
		IDataModel model = this.view.getService(IDataModel.class);
		IDataEntityProperty prop = model.getProperty(this.startDateFieldKey);
		int regionType = ((DateTimeProp) prop).getRegionType();
		Object startDate = this.getModel().getValue(this.startDateFieldKey);
		Object endDate = this.getModel().getValue(this.endDateFieldKey);
		// Unlike getValue, the raw model values are joined with toString and are not formatted.
		String dateString = (startDate == null ? "" : startDate.toString()) + ","
				+ (endDate == null ? "" : endDate.toString());
		// The range form is opened as a start date and without min or max limits.
		FormShowParameter formShowParameter = CoreShowFormHelper.createDateSelectShowForm(this.getKey(), dateString,
				"daterange", true, null, null);
		formShowParameter.setCustomParam("mustInput", ((DateTimeProp) this.getProperty()).isMustInput());
		formShowParameter.setCustomParam("regionType", regionType);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Closed without a choice: the dates stay as they are.
		if (e.getReturnData() == null) {
			return;
		}
		// Header fields use row 0; entry fields use the entry's current row; a parent row index of
		// -1 is passed to postBack.
		int rowIndex = 0;
		IDataModel dataModel = this.view.getService(IDataModel.class);
		IDataEntityProperty prop = dataModel.getProperty(this.startDateFieldKey);
		if (prop.getParent() instanceof EntryType) {
			rowIndex = dataModel.getEntryCurrentRowIndex(prop.getParent().getName());
		}
		this.postBack(e.getReturnData(), rowIndex, -1);
		Object value = e.getReturnData();
		// A bare "," means both dates were cleared, and it is shown as it is.
		if (",".equals(value.toString())) {
			this.setValue(value, rowIndex);
			return;
		}
		// The limit of -1 keeps empty parts, so "A," yields "A" and "". Both parts are strings, so
		// getValue prints them unchanged rather than reformatting them.
		String startDate = value.toString().split(",", -1)[0];
		String endDate = value.toString().split(",", -1)[1];
		this.setValue(getValue(startDate, endDate), rowIndex);
	}

	/**
	 * 为开始日期和结束日期添加默认的基础过滤，对于分录中的字段不添加
	 */
	@Override
	public List<Map<String, List<Object>>> getDefaultFilters() {
		List<Map<String, List<Object>>> defaultFilterList = new ArrayList<Map<String, List<Object>>>();
		IDataEntityProperty prop = this.getModel().getProperty(this.startDateFieldKey);
		// Entry fields get no default filters, and an empty list is returned.
		if (prop.getParent() instanceof EntryType) {
			return defaultFilterList;
		}
		// Each filter map holds single-element lists under FieldName, Value and Compare; the start
		// uses aboveEqual, the end uses belowEqual, and the values are the current model values,
		// which may be null.
		Map<String, List<Object>> startCommonFilter = new HashMap<String, List<Object>>();
		List<Object> compareList = new ArrayList<Object>();
		compareList.add(this.aboveEqual);
		List<Object> nameList = new ArrayList<Object>();
		nameList.add(this.startDateFieldKey);
		List<Object> valueList = new ArrayList<Object>();
		valueList.add(this.getModel().getValue(this.startDateFieldKey));
		startCommonFilter.put("FieldName", nameList);
		startCommonFilter.put("Value", valueList);
		startCommonFilter.put("Compare", compareList);
		defaultFilterList.add(startCommonFilter);

		Map<String, List<Object>> endCommonFilter = new HashMap<String, List<Object>>();
		compareList = new ArrayList<Object>();
		compareList.add(this.belowEqual);
		nameList = new ArrayList<Object>();
		nameList.add(this.endDateFieldKey);
		valueList = new ArrayList<Object>();
		valueList.add(this.getModel().getValue(this.endDateFieldKey));
		endCommonFilter.put("FieldName", nameList);
		endCommonFilter.put("Value", valueList);
		endCommonFilter.put("Compare", compareList);
		defaultFilterList.add(endCommonFilter);

		return defaultFilterList;
	}

	@Override
	public IDataEntityProperty getProperty() {
		// With no view yet, null is returned and nothing is cached.
		if (this.view == null) {
			return null;
		}
		// The property is cached after the first lookup, from the start key or, if that is blank,
		// the end key; when both are blank it stays null and is looked up again on the next call.
		if (this.prop == null) {
			if (StringUtils.isNotBlank(getStartDateFieldKey())) {
				this.prop = ((IDataModel) this.view.getService(IDataModel.class))
						.getProperty(getStartDateFieldKey());
			} else if (StringUtils.isNotBlank(getEndDateFieldKey())) {
				this.prop = ((IDataModel) this.view.getService(IDataModel.class))
						.getProperty(getEndDateFieldKey());
			}
		}
		return this.prop;
	}

	/**
	 * set the min date
	 *
	 * @param date
	 */
	public void setMinDate(Date date) {
		// A null limit is ignored; unlike DateEdit, no page-cache entry is written.
		if (date == null) {
			return;
		}
		this.setDate(date, "min");
	}

	/**
	 * Set the max date
	 *
	 * @param date
	 */
	public void setMaxDate(Date date) {
		if (date == null) {
			return;
		}
		this.setDate(date, "max");
	}

	/**
	 * limitKey holds "min" or "max". Grid entries receive the limit through the client method
	 * setColEditorProp. Card entries and header fields get a metadata update instead.
	 */
	private void setDate(Date date, String limitKey) {
		if (StringUtils.isNotBlank(this.getEntryKey())) {
			// The grid call passes this control's key, the limit key and the unformatted Date;
			// card entries and header fields instead get a formatted string.
			EntryGrid entryGrid = this.getEntryGrid();
			// 针对CardEntry特殊处理
			if (entryGrid instanceof CardEntry) {
				updateControlMetadata(date, limitKey);
			} else {
				IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
				proxy.invokeControlMethod(this.getEntryKey(), "setColEditorProp", key, limitKey, date);
			}
		} else {
			updateControlMetadata(date, limitKey);
		}
	}

	/**
	 * 更新控件元数据中的最小或最大日期
	 * 
	 * @param date
	 * @param limitKey
	 */
	private void updateControlMetadata(Date date, String limitKey) {
		// The payload sent is {"item": {limitKey: formattedDate}}; with region type 2 the date
		// includes the time of day, otherwise only the date.
		Map<String, Object> editor = new HashMap<String, Object>();
		Map<String, Object> item = new HashMap<String, Object>();
		IDataModel model = this.view.getService(IDataModel.class);
		IDataEntityProperty prop = model.getProperty(this.startDateFieldKey);
		// 时间区间采用时间格式，日期区间采用日期格式
		SimpleDateFormat sdf = null;
		if (((DateTimeProp) prop).getRegionType() == 2) {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		}
		editor.put(limitKey, sdf.format(date));// "min" 或 "max"
		item.put("item", editor);
		this.getView().updateControlMetadata(getKey(), item);
	}
}
