package kd.bos.db.privacy;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Constants of private data.
 */
public class PrivacyDataConstant {
	/**
	 * The error of a user asking for the clear text of a private field he may not see; its
	 * arguments are the field and the terminal.
	 */
	public static final ErrorCode ERRORCODE = new ErrorCode("bos.privacy.noDecryptPermission",
			ResManager.loadKDString("无权在{1}查看字段{0}的明文。", "PrivacyDataConstant_0", "bos-dataentity"));
}
