package kd.bos.dataentity.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.exception.KDException;

/**
 * Masking of private fields, by the privacy policy their property carries in its metadata.
 */
public class PrivacyCenterUtils {
	/**
	 * PLAINTEXT lets the clear text through and decrypt checks pass; a field that is not private
	 * is reported with this strategy too.
	 */
	public static final String PLAINTEXT = "PLAINTEXT";
	/**
	 * CLICKVIEW masks the value shown, but checkDecryptPermission still allows the clear text.
	 */
	public static final String CLICKVIEW = "CLICKVIEW";

	/**
	 * Whether the field is private in the scene (the language and entity do not change it).
	 */
	public static boolean isDesensitizeField(IDataEntityProperty property, String lang, String scene,
			DynamicObject dataEntity) {
		// Private means a DynamicProperty whose policy applies to the scene; the language and
		// entity arguments are not read.
		return policy(property, scene) != null;
	}

	/**
	 * The field's strategy in the scene; PLAINTEXT for a field that is not private there.
	 */
	public static String getDesensitizeStrategy(IDataEntityProperty property, String scene, DynamicObject dataEntity) {
		PrivacyPolicy policy = policy(property, scene);
		// A policy with no strategy counts as PLAINTEXT here.
		return policy == null || policy.getStrategy() == null ? PLAINTEXT : policy.getStrategy();
	}

	/**
	 * The value masked by the field's policy: all characters but the kept head and tail become "*"
	 * (all of them in a text no longer than head and tail together).
	 * A multi-language text is taken in the given language. Null stays null; a field that is not
	 * private, or is shown as plain text, keeps its value.
	 */
	public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene,
			DynamicObject dataEntity, Object clearText) {
		PrivacyPolicy policy = policy(property, scene);
		// Only an exact PLAINTEXT strategy leaves the value as is; CLICKVIEW and any other
		// strategy mask it.
		if (clearText == null || policy == null || PLAINTEXT.equals(policy.getStrategy())) {
			return clearText;
		}
		String text;
		if (clearText instanceof ILocaleString) {
			ILocaleString locale = (ILocaleString) clearText;
			// Falls back to the locale value when the language has no item; when both are null,
			// null is returned.
			text = locale.getItem(lang) != null ? locale.getItem(lang) : locale.getLocaleValue();
			if (text == null) {
				return null;
			}
		} else {
			text = clearText.toString();
		}
		// Example: keepHead 3 and keepTail 4 turn "ABCDEFGHIJK" into "ABC****HIJK", but a
		// 7-character text becomes "*******".
		boolean tooShort = text.length() <= policy.getKeepHead() + policy.getKeepTail();
		int head = tooShort ? 0 : policy.getKeepHead();
		int tail = tooShort ? 0 : policy.getKeepTail();
		StringBuilder masked = new StringBuilder(text.substring(0, head));
		for (int i = head; i < text.length() - tail; i++) {
			masked.append('*');
		}
		return masked.append(text.substring(text.length() - tail)).toString();
	}

	/**
	 * Allows the clear text of a private field only when its strategy lets the user view it;
	 * otherwise throws a KDException with PrivacyDataConstant.ERRORCODE.
	 */
	public static void checkDecryptPermission(IDataEntityProperty property, String scene, String terminal,
			DynamicObject dataEntity) {
		String strategy = getDesensitizeStrategy(property, scene, dataEntity);
		// Anything other than PLAINTEXT or CLICKVIEW is refused.
		if (!PLAINTEXT.equals(strategy) && !CLICKVIEW.equals(strategy)) {
			// The field name and terminal fill {0} and {1} of the message, in that order.
			throw new KDException(PrivacyDataConstant.ERRORCODE, property.getName(), terminal);
		}
	}

	private static PrivacyPolicy policy(IDataEntityProperty property, String scene) {
		// Only a DynamicProperty carries a policy, so other properties are never private.
		if (!(property instanceof DynamicProperty)) {
			return null;
		}
		PrivacyPolicy policy = ((DynamicProperty) property).getPrivacy();
		// A policy that does not apply to the scene counts as none.
		return policy != null && policy.appliesTo(scene) ? policy : null;
	}
}
