package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.IOperate;

/**
 * An operation of a form, as its metadata describes it: type, key and name.
 */
public class FormOperate implements IOperate {
	/**
	 * Read-only here; the values come from the form's metadata.
	 */
	private String type;
	private String key;
	private LocaleString name;

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public LocaleString getName() {
		return name;
	}
}
