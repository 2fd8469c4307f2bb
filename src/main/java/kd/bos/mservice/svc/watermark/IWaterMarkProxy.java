package kd.bos.mservice.svc.watermark;

import kd.bos.form.watermark.WaterMark;

/**
 * The watermark server: the watermark set up for a form, and its text filled in for the user.
 */
public interface IWaterMarkProxy {

	/**
	 * The watermark with the variables of its text filled in for the current user; null stays
	 * null.
	 */
	WaterMark setWaterMarkText(WaterMark waterMark);

	/**
	 * The watermark set up for the form (entity id), or null.
	 */
	WaterMark loadFromCache(String formId);
}
