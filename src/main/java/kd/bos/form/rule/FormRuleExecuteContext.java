package kd.bos.form.rule;

import kd.bos.form.IFormView;

/**
 * The context form rules run in: the view whose data they test and whose controls their actions change.
 */
public class FormRuleExecuteContext {
	private final IFormView view;

	/**
	 * One context serves one view, and its view never changes after construction.
	 */
	public FormRuleExecuteContext(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}
}
