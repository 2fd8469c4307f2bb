package kd.bos.form.field;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese text, through pinyin4j.
 */
public class PinYinBaseUtil {
	/**
	 * Shared by every call and set up once below; it is never changed afterwards.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * The first letter of the pinyin of each Chinese character, lower case, and every other character as it is:
	 * "中国" gives "zg", "Japan" gives "Japan".
	 */
	public static String converterToFirstSpell(String text) throws BadHanyuPinyinOutputFormatCombination {
		StringBuilder spell = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			// A character with several readings uses only the first reading's initial. Digits and
			// letters give null and are kept as they are.
			spell.append(pinyin == null || pinyin.length == 0 ? c : pinyin[0].charAt(0));
		}
		return spell.toString();
	}
}
