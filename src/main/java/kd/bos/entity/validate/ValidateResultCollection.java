package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of all validators run for an operation.
 */
public class ValidateResultCollection {
	/**
	 * One result per validator, in the order added; the getter returns this live list.
	 */
	private List<ValidateResult> validateErrors = new ArrayList<>();

	public void addValidateError(ValidateResult result) {
		validateErrors.add(result);
	}

	public List<ValidateResult> getValidateErrors() {
		return validateErrors;
	}
}
