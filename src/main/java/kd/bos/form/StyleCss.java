package kd.bos.form;

import java.io.Serializable;

/**
 * The inline size of a form opened by the client, as CSS lengths (for example "600px").
 */
public class StyleCss implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * CSS lengths kept as text with units, for example "600px"; null when unset.
	 */
	private String width;
	private String height;

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}
}
