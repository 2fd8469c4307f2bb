package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

/**
 * The show parameter of a parameter form (a form whose model type is "parameter", editing the
 * settings of an app or org); it opens like a dynamic form.
 */
public class ParameterShowParameter extends FormShowParameter {
	/**
	 * Fixed so serialized show parameters keep reading back while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
