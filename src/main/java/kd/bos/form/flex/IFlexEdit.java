package kd.bos.form.flex;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * A flex field control: it owns the flex panel's controls and the flex model that holds the panel's values.
 */
public interface IFlexEdit {

	/**
	 * The flex panel control of the current row whose short key (the flex field) is given, or null.
	 */
	<T extends Control> T getFlexControl(String key);

	<T extends Control> T getFlexControl(String key, int row);

	/**
	 * The flex panel controls of the current row.
	 */
	List<Control> getFlexControls();

	/**
	 * The model of the flex panel for the current row.
	 */
	IDataModel getFlexModel();

	/**
	 * Drops the cached flex models of this field.
	 */
	void release();
}
