package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * How the client opens a form: where it shows it, the container it goes into and its inline size.
 */
public class OpenStyle implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A new style opens in a new tab of the main page until set otherwise.
	 */
	private ShowType showType = ShowType.MainNewTabPage;
	private ShowType clientShowType;
	private String targetKey;
	private StyleCss inlineStyleCss;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	/**
	 * How the client actually shows the form, when the host reports one different from the
	 * requested show type (for example a page shown in place of the home page); otherwise the
	 * requested show type.
	 */
	public ShowType getClientShowType() {
		return clientShowType == null ? showType : clientShowType;
	}

	public void setClientShowType(ShowType clientShowType) {
		this.clientShowType = clientShowType;
	}

	/**
	 * The key of the parent's container control that shows the form (for InContainer and tabs).
	 */
	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}

	public StyleCss getInlineStyleCss() {
		return inlineStyleCss;
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
		this.inlineStyleCss = inlineStyleCss;
	}

	/**
	 * The open style as the client reads it: "showType" (its value) and, when set, "targetKey".
	 */
	public Map<String, Object> getConfig() {
		// Only showType and targetKey go into this map; clientShowType and inlineStyleCss are not
		// sent here.
		Map<String, Object> config = new HashMap<>(2);
		// The code, not the name, is sent; a null showType throws here.
		config.put("showType", showType.getValue());
		// targetKey is left out when unset, not sent as null.
		if (targetKey != null) {
			config.put("targetKey", targetKey);
		}
		return config;
	}
}
