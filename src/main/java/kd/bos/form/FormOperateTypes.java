package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.IOperate;
import kd.bos.form.operate.FormOperate;

/**
 * Creates form operations from their metadata; the type field names the class, FormOperate by
 * default.
 */
public class FormOperateTypes {

	public static IOperate createFormOperate(Map<String, Object> op) {
		// The map's entries are converted onto a new FormOperate on every call.
		return SerializationUtils.getMapper().convertValue(op, FormOperate.class);
	}
}
