package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/**
 * A field whose value is one of a list of items, kept as the item's value text.
 */
public class ComboProp extends FieldProp {
	private List<ComboItem> comboItems = new ArrayList<>();

	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	/**
	 * The caption of the item with the value; the value itself when no item has it.
	 */
	public String getItemByName(String value) {
		for (ComboItem item : comboItems) {
			if (item.getValue() != null && item.getValue().equals(value)) {
				return item.getCaption() == null ? value : item.getCaption().toString();
			}
		}
		return value;
	}

	@Override
	public Class<?> getPropertyType() {
		return String.class;
	}

	@Override
	public String getFilterControlType() {
		return "combo";
	}
}
