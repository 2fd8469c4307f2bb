package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A filter scheme a user saved for a form: its name (by language), its rows (serialized), the
 * description of the filter and its flags: the user's default, preset (fixed), shared with the user
 * by another, kept for the F7 list.
 */
public class FilterScheme {
	private String id;
	private String formId;
	/**
	 * A primitive, so a scheme whose user was never set holds 0.
	 */
	private long userId;
	private String schemeName;
	/**
	 * There is no setter: names go into the map getLocaleFilterScheme returns, which keeps the
	 * order they were put in.
	 */
	private Map<String, LocaleFilterScheme> localeFilterScheme = new LinkedHashMap<>();
	private String scheme;
	private String description;
	/**
	 * All four flags start false.
	 */
	private boolean isDefault;
	private boolean fixed;
	private boolean share;
	private boolean f7;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * The name in the current language.
	 */
	public String getSchemeName() {
		return schemeName;
	}

	public void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
	}

	/**
	 * The names by language id.
	 */
	public Map<String, LocaleFilterScheme> getLocaleFilterScheme() {
		return localeFilterScheme;
	}

	/**
	 * The rows, serialized as Base64.
	 */
	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

	public boolean isF7() {
		return f7;
	}

	public void setF7(boolean f7) {
		this.f7 = f7;
	}

	/**
	 * The name of a filter scheme in one language.
	 */
	public static class LocaleFilterScheme {
		private String name;

		/**
		 * Leaves the name null.
		 */
		public LocaleFilterScheme() {
		}

		public LocaleFilterScheme(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
