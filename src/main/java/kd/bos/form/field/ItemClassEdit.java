package kd.bos.form.field;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.ItemClassProp;

/**
 * A basedata field control whose basedata type is not fixed: a type field of the same row holds
 * the entity number to pick from.
 */
public class ItemClassEdit extends BasedataEdit {

	/**
	 * The basedata type of the given entry row: the value of the field's type field there.
	 */
	public String getBaseEntityId(int rowIndex) {
		// Without a type value the row has no basedata type: null, not an empty text.
		Object type = getModel().getValue(((ItemClassProp) getProperty()).getTypePropName(), rowIndex);
		return type == null ? null : type.toString();
	}

	/**
	 * The basedata type of the current row (of the header when the field is not in an entry).
	 */
	@Override
	protected String getBaseEntityId() {
		String typeKey = ((ItemClassProp) getProperty()).getTypePropName();
		// A header field reads the header value; an entry field reads the entry's focused row.
		Object type = StringUtils.isBlank(getEntryKey()) ? getModel().getValue(typeKey)
				: getModel().getValue(typeKey, getModel().getEntryCurrentRowIndex(getEntryKey()));
		return type == null ? null : type.toString();
	}
}
