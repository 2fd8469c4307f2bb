package kd.bos.form.field;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.service.InteTimeZone;

/**
 * A date-time field control: the client posts the value as text in the control's format; it can
 * pair with a related date field (start and end) and carry a minimum and maximum date. Limits set
 * at runtime are kept in the page cache under "KEY.min" / "KEY.max".
 */
public class DateTimeEdit extends FieldEdit {
	private static final String MIN = "min";
	private static final String MAX = "max";

	/**
	 * The default pattern. Every date and limit of the control is formatted and parsed with it, so
	 * limits cached under an earlier pattern fail to parse and count as unset.
	 */
	private String formatString = "yyyy-MM-dd HH:mm:ss";
	private Boolean isStartDate;
	private String relatedDate;
	private String minDate;
	private String maxDate;

	public void setIsStartDate(Boolean value) {
		this.isStartDate = value;
	}

	/**
	 * Whether this field is the start of a pair with the related date field.
	 */
	@SimplePropertyAttribute
	public Boolean getIsStartDate() {
		return isStartDate;
	}

	public void setRelatedDate(String value) {
		this.relatedDate = value;
	}

	/**
	 * The key of the date field paired with this one.
	 */
	@SimplePropertyAttribute
	public String getRelatedDate() {
		return relatedDate;
	}

	@SimplePropertyAttribute
	public String getMinDate() {
		return minDate;
	}

	public void setMinDate(String min) {
		this.minDate = min;
	}

	@SimplePropertyAttribute
	public String getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(String max) {
		this.maxDate = max;
	}

	@SimplePropertyAttribute
	public String getFormatString() {
		return formatString;
	}

	public void setFormatString(String format) {
		this.formatString = format;
	}

	@Override
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
		// Text is turned into a Date before the model sees it; a text that does not parse throws.
		super.postBack(toDateTime(value), rowIndex, parentRowIndex);
	}

	/**
	 * Writes a value of another field (the related date) to the model as it is.
	 */
	public void postBack(String key, Object value, int rowIndex, int parentRowIndex) {
		getModel().setValue(key, value, rowIndex, parentRowIndex);
	}

	public void postBack(String key, Object value) {
		getModel().setValue(key, value);
	}

	/**
	 * The posted value as a date: text is parsed with the control's format in its time zone; null
	 * stays null.
	 */
	Date toDateTime(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof String) {
			try {
				// SimpleDateFormat is not thread-safe, so a new one is built per call instead of
				// being shared.
				return getTimeZone().parse((String) value, new SimpleDateFormat(getFormatString()));
			} catch (ParseException e) {
				throw new KDBizException(e, BosErrorCode.conversionNotSupported,
						ResManager.loadKDString("日期转换失败", "DateTimeEdit_0", "bos-form-metadata"), e);
			}
		}
		// Any other type, a Long of milliseconds for instance, is refused.
		throw new KDBizException(BosErrorCode.conversionNotSupported, String.format(
				ResManager.loadKDString("不支持的日期类型 %s ", "DateTimeEdit_1", "bos-form-metadata"),
				value.getClass().getName()));
	}

	/**
	 * The time zone the control's text is read in.
	 */
	public InteTimeZone getTimeZone() {
		return InteTimeZone.getSysTimeZone();
	}

	/**
	 * Opens the date-time picker on the current value, within the limits.
	 */
	public void focus() {
		SimpleDateFormat format = new SimpleDateFormat(getFormatString());
		Object value = getModel().getValue(getFieldKey());
		// A value that is not a Date opens the picker with empty text.
		String date = value instanceof Date ? format.format((Date) value) : "";
		boolean start = Boolean.TRUE.equals(getIsStartDate());
		// A limit that does not parse in the format is dropped, as if none were set.
		Date min = toDate(format, limit(MIN, getMinDate()));
		Date max = toDate(format, limit(MAX, getMaxDate()));
		FormShowParameter parameter = CoreShowFormHelper.createDateSelectShowForm(getKey(), date, "datetime", start,
				min == null ? null : format.format(min), max == null ? null : format.format(max));
		parameter.setCustomParam("mustInput", ((DateTimeProp) getProperty()).isMustInput());
		getView().showForm(parameter);
	}

	/**
	 * Sets the earliest date the client accepts; null leaves the limit as it is.
	 */
	public void setMinDate(Date date) {
		setLimit(date, MIN);
	}

	/**
	 * Sets the latest date the client accepts; null leaves the limit as it is.
	 */
	public void setMaxDate(Date date) {
		setLimit(date, MAX);
	}

	private void setLimit(Date date, String type) {
		if (date == null) {
			return;
		}
		// Cached as text so that focus and updateDateTimeRangeMeta can read the limit back on
		// later requests.
		getView().getPageCache().put(getKey() + "." + type, new SimpleDateFormat(getFormatString()).format(date));
		// Cached before it is sent, so a grid bound anew can get it again from the cache.
		setDate(date, type);
	}

	/**
	 * The limit set at runtime, else the one of the metadata.
	 */
	private String limit(String type, String metaLimit) {
		String cached = getView().getPageCache().get(getKey() + "." + type);
		// A blank cached text counts as unset, so the metadata limit applies.
		return StringUtils.isNotBlank(cached) ? cached : metaLimit;
	}

	/**
	 * The text as a date in the format; null when blank or not in the format.
	 */
	protected Date toDate(SimpleDateFormat format, String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Sends a limit ("min" or "max") to the client: to the grid column's editor for a field of a
	 * grid, else to the control's metadata.
	 */
	protected void setDate(Date date, String type) {
		String text = new SimpleDateFormat(getFormatString()).format(date);
		// A card entry takes the metadata path, as a header field does; other grids set the limit
		// on the column's editor.
		if (StringUtils.isNotBlank(getEntryKey()) && !(getEntryGrid() instanceof CardEntry)) {
			clientViewProxy.invokeControlMethod(getEntryKey(), "setColEditorProp", getKey(), type, text);
		} else {
			// Sent as {"item": {"min": text}} or {"item": {"max": text}}.
			Map<String, Object> editor = new HashMap<>(1);
			editor.put(type, text);
			Map<String, Object> item = new HashMap<>(1);
			item.put("item", editor);
			getView().updateControlMetadata(getKey(), item);
		}
	}

	/**
	 * Sends the limits set at runtime again, after the grid holding the field was bound anew.
	 */
	public void updateDateTimeRangeMeta() {
		IPageCache pageCache = getView().getPageCache();
		SimpleDateFormat format = new SimpleDateFormat(getFormatString());
		for (String type : new String[] { MIN, MAX }) {
			// A missing or unparsable cached limit is skipped, and only the other side is sent.
			Date date = toDate(format, pageCache.get(getKey() + "." + type));
			if (date != null) {
				setDate(date, type);
			}
		}
	}
}
