/*
 * Edits a single date field, optionally paired with a related date field, and turns posted strings
 * into Date objects with the configurable pattern. focus formats the current value (and the
 * related value, ordered by isStart) and opens a date-selection form. closedCallBack splits that
 * form's comma-joined result and writes each part into the model through setValue.
 * setMinDate(Date) and setMaxDate(Date) store their limits in the page cache, and focus reads them
 * back in preference to the deprecated string limits.
 */
package kd.bos.form.field;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 日期编辑框。
 * 
 * <li>日期编辑框显示为一个文本框和一个日历按钮</li>
 * <li>日期编辑框取值为日期字符串，默认格式为 yyyy-MM-dd</li>
 *
 */
@KSObject
@SdkPublic
public class DateEdit extends DateTimeEdit implements ICloseCallBack {

	/**
	 * Pattern used both to parse posted strings in toDateTime and to format dates in focus,
	 * setMinDate and setMaxDate; every constructor path overwrites this default.
	 */
	String fmtString = "yyyy-MM-dd";

	private String minDate;
	private String maxDate;

	/**
	 * Null is treated as false wherever the flag is read, so an unset control behaves as the end
	 * date of a pair.
	 */
	private Boolean isStart;
	private static final String BOS_FORM_METADATA = "bos-form-metadata";

	public DateEdit() {
		this("yyyy-MM-dd");
	}

	/**
	 * create a new date field with custom format string
	 * 
	 * @param fmtString
	 */
	public DateEdit(String fmtString) {
		super();
		this.fmtString = fmtString;
	}

	@Override
	public void setIsStartDate(Boolean value) {
		this.isStart = value;
	}

	@Override
	@SimplePropertyAttribute
	public Boolean getIsStartDate() {
		return this.isStart;
	}

	/**
	 * Model key of the paired date field; a blank value makes focus and closedCallBack handle a
	 * single date.
	 */
	String relateddate;

	@Override
	public void setRelatedDate(String value) {
		this.relateddate = value;

	}

	@Override
	@SimplePropertyAttribute
	public String getRelatedDate() {
		return this.relateddate;
	}

	/**
	 * 获取最小日期，yyyy-MM-dd
	 * 
	 * @deprecated get the min date
	 */
	@Override
	@Deprecated
	@SimplePropertyAttribute
	public String getMinDate() {
		return this.minDate;
	}

	/**
	 * 设置最小日期，yyyy-MM-dd
	 * 
	 * @deprecated set the min date
	 */
	@Override
	@Deprecated
	public void setMinDate(String min) {
		this.minDate = min;

	}

	@Override
	@Deprecated
	@SimplePropertyAttribute
	public String getMaxDate() {
		return this.maxDate;
	}

	/**
	 * 设置最大日期，yyyy-MM-dd
	 * 
	 * @deprecated set the max date
	 */
	@Override
	@Deprecated
	public void setMaxDate(String max) {
		this.maxDate = max;

	}

	/**
	 * get the format string of date field
	 * 
	 * @return
	 */
	@Override
	@KSMethod
	@SimplePropertyAttribute
	public String getFormatString() {
		return fmtString;
	}

	/**
	 * set the format string of date field
	 * 
	 * @param format
	 */
	@Override
	public void setFormatString(String format) {
		this.fmtString = format;
	}

	@Override
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
		// Strings are parsed into a Date before the parent class sees the value; null passes
		// through as null.
		Date time = this.toDateTime(value);
		super.postBack(time, rowIndex, parentRowIndex);
	}

	@Override
	public void postBack(String key, Object value, int rowIndex, int parentRowIndex) {
		// Writes straight into the model without any conversion, so a string from closedCallBack
		// reaches setValue as it is.
		view.getModel().setValue(key, value, rowIndex, parentRowIndex);
	}

	@Override
	public void postBack(String key, Object value) {
		view.getModel().setValue(key, value);
	}

	@Override
	Date toDateTime(Object value) {
		if (value == null)
			return null;
		if (value instanceof String) {
			try {
				// Parsing goes through the control's time-zone object with a fresh
				// SimpleDateFormat built from fmtString.
				Date date = this.getTimeZone().parse((String) value, new SimpleDateFormat(fmtString));
				// 开启夏令时偏移处理时，把时间固定到当天中午12点
				if (!Boolean.getBoolean("mvc.dst.offset.enable")) {
					// Unless the system property mvc.dst.offset.enable is "true", the parsed date
					// is returned unchanged.
					return date;
				} else {
					// Only the hour is changed, in the control's time zone: a yyyy-MM-dd value
					// parsed at 00:00:00 becomes 12:00:00 on the same day.
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeZone(this.getTimeZone().getTimeZone());
					calendar.setTime(date);
					calendar.set(Calendar.HOUR_OF_DAY, 12);
					return calendar.getTime();
				}
			} catch (ParseException e) {
				// Text that does not match fmtString is reported as a conversion error, with the
				// ParseException as its cause.
				throw new KDBizException(e, BosErrorCode.conversionNotSupported,
						ResManager.loadKDString("日期转换失败", "DateEdit_0", BOS_FORM_METADATA),e);
			}
		} else if (value instanceof Date) {
			return (Date) value;
		} else {
			// Any type other than String or Date, for example a Long, is rejected.
			throw new KDBizException(BosErrorCode.conversionNotSupported,
					String.format(ResManager.loadKDString("不支持的日期类型 %s ", "DateEdit_1", BOS_FORM_METADATA), ""));
		}
	}

	@Override
	public void focus() {
		String date = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(this.fmtString);
		String fieldDate = null;
		String relatedDate = null;
		if (this.getModel().getValue(getFieldKey()) != null) {
			fieldDate = dateFormat.format(this.getModel().getValue(this.getFieldKey()));
		}
		// With a related date, the start control sends "A,B" and the end control sends "B,A",
		// where A is this field and B the related field; an empty side stays empty, as in "A,".
		date = fieldDate == null ? "" : fieldDate;
		boolean isStart = this.isStart == null ? false : this.isStart.booleanValue();
		if (StringUtils.isNotBlank(this.getRelatedDate())) {
			if (this.getModel().getValue(getRelatedDate()) != null) {
				relatedDate = dateFormat.format(this.getModel().getValue(getRelatedDate()));
			}
			if (isStart) {
				date = date + "," + (relatedDate == null ? "" : relatedDate);
			} else {
				date = (relatedDate == null ? "" : relatedDate) + "," + date;
			}
		}

		// Limits put in the page cache by setMinDate(Date) and setMaxDate(Date) take precedence
		// over the deprecated minDate and maxDate strings.
		IPageCache pageCache = this.getView().getPageCache();
		Date convertedMinDate = toDate(dateFormat,
				StringUtils.isNotBlank(pageCache.get(this.getKey() + ".min")) ? pageCache.get(this.getKey() + ".min")
						: this.minDate);
		Date convertedMaxDate = toDate(dateFormat,
				StringUtils.isNotBlank(pageCache.get(this.getKey() + ".max")) ? pageCache.get(this.getKey() + ".max")
						: this.maxDate);
		String convertedMinDateString = convertedMinDate == null ? null : dateFormat.format(convertedMinDate);
		String convertedMaxDateString = convertedMaxDate == null ? null : dateFormat.format(convertedMaxDate);

		FormShowParameter formShowParameter = CoreShowFormHelper.createDateSelectShowForm(getKey(), date, "date",
				isStart, convertedMinDateString, convertedMaxDateString);
		// The cast requires the bound property to be a DateTimeProp.
		formShowParameter.setCustomParam("mustInput", ((DateTimeProp) this.getProperty()).isMustInput());
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Finds the row indexes for a field key: the current row of its entry, plus the current row of
	 * the parent entry when the field lies in a sub-entry; header fields use the two-argument
	 * postBack.
	 */
	private void setValue(String key, Object value) {
		IDataModel dataModel = this.view.getService(IDataModel.class);
		IDataEntityProperty prop = dataModel.getProperty(key);
		if (prop.getParent() instanceof EntryType) {
			// 分录或者是子分录中的字段
			int rowIndex = dataModel.getEntryCurrentRowIndex(prop.getParent().getName());
			int parentRowIndex = 0;
			// 如果是子分录中的字段
			if (prop.getParent().getParent() instanceof EntryType) {
				parentRowIndex = dataModel.getEntryCurrentRowIndex(prop.getParent().getParent().getName());
			}
			this.postBack(key, value, rowIndex, parentRowIndex);
		} else {
			this.postBack(key, value);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Object value = e.getReturnData();
		// Closed without a choice: the date stays as it is.
		if (value == null) {
			return;
		}
		// The default split drops trailing empty parts: "A," gives one part and "," gives none.
		String[] dates = value.toString().split(",");
		// With isStart set, the first part is this field's value; otherwise the first part belongs
		// to the related field, matching the order focus sent.
		if (StringUtils.isNotBlank(this.getRelatedDate()) && dates.length == 2) {
			// 开始日期存入控件的宿主model，结束日期存入关联的另一个model
			String startDate = dates[0];
			String endDate = dates[1];
			boolean isStart = this.isStart == null ? false : this.isStart.booleanValue();
			if (isStart) {
				this.setValue(getFieldKey(), startDate);
				this.setValue(getRelatedDate(), endDate);
			} else {
				this.setValue(getFieldKey(), endDate);
				this.setValue(getRelatedDate(), startDate);
			}
		} else {
			// Only a result made of commas alone, such as ",", clears the field.
			if (dates.length == 0) {
				this.setValue(getFieldKey(), null);
			} else {
				// Any other shape, including a pair when no related date is set, writes the
				// unsplit return value to this field.
				this.setValue(getFieldKey(), value);
			}
		}
	}

	@Override
	@KSMethod
	public void setMinDate(Date date) {
		// A null limit is ignored, so any earlier limit stays.
		if (date == null) {
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(this.getFormatString());
		// Cached under the same "<key>.min" entry that focus reads back.
		this.getView().getPageCache().put(getKey() + ".min", sdf.format(date));
		setDate(date, "min");
	}

	@Override
	@KSMethod
	public void setMaxDate(Date date) {
		if (date == null) {
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(this.getFormatString());
		this.getView().getPageCache().put(getKey() + ".max", sdf.format(date));
		setDate(date, "max");
	}

}
