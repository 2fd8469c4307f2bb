package kd.bos.mservice.attachment;

import java.util.Map;

/**
 * The attachment server.
 */
public interface IAttachmentService {

	/**
	 * The attachment settings the client needs (size limits, allowed types, ...), as config
	 * entries.
	 */
	Map<String, Object> getAttSetting();
}
