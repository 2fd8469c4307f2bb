package kd.bos.form.watermark;

import java.io.Serializable;

/**
 * The watermark the client draws over a form: its template (what the text is made of, for
 * example the user's name and the date), the text made from it, and how it is drawn.
 */
public class WaterMark implements Serializable {
	/**
	 * A fixed id keeps serialized watermarks readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String template;
	private String text;
	private String color;
	private int fontSize;
	private double opacity;
	private int rotate;

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	/** The text drawn, made from the template by the watermark service. */
	public String getText() {
		return text;
	}

	/**
	 * text and template are set separately; changing the template does not remake the text.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public String getColor() {
		return color;
	}

	public int getFontSize() {
		return fontSize;
	}

	public double getOpacity() {
		return opacity;
	}

	/** The angle of the text in degrees. */
	public int getRotate() {
		return rotate;
	}
}
