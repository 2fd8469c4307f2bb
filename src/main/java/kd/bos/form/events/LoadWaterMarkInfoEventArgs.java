package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.watermark.WaterMark;

/**
 * Raised while a form's client configuration is built, so a plugin can give the watermark to show.
 * The source is the form's show parameter.
 */
public class LoadWaterMarkInfoEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts null and stays so unless a plugin calls setWaterMark.
	 */
	private WaterMark waterMark;

	public LoadWaterMarkInfoEventArgs(Object source) {
		super(source);
	}

	/**
	 * The watermark a plugin set, or null to use the one from the settings.
	 */
	public WaterMark getWaterMark() {
		return waterMark;
	}

	/**
	 * Passing null undoes the watermark an earlier plugin set.
	 */
	public void setWaterMark(WaterMark waterMark) {
		this.waterMark = waterMark;
	}
}
