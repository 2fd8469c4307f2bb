package kd.bos.form.flex;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.GridFlexBindDataEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The basedata service of a flex type that names none, and the base of those that do: the panel lists the
 * fields in the order the basedata record lists its flex properties, an assistant data picker offers its group's
 * records only, and grid rows without basedata get their flex cell locked.
 */
public class AbstractFlexBasedataService implements IFlexBasedataService {
	/** The lock value for every status (1|2|4|16|32), as FlexEdit reads it. */
	private static final int LOCK_ALL = 55;

	/**
	 * Orders the items by the position of their flex property among the event's flex property ids.
	 */
	@Override
	public void createFlexControlMetas(FlexControlMetaEvent e) {
		List<Long> ids = e.getFlexPropertyIds();
		if (e.getItems() == null || ids == null) {
			return;
		}
		e.getItems().sort((a, b) -> Integer.compare(ids.indexOf(flexProperty((String) a.get("id")).getId()),
				ids.indexOf(flexProperty((String) b.get("id")).getId())));
	}

	/**
	 * Limits the list of an assistant data field to the records of the flex property's group.
	 */
	@Override
	public void beforeFlexItemF7(BeforeF7SelectEvent e) {
		FlexProperty property = flexProperty(((Control) e.getSource()).getKey());
		if (FlexProperty.VALUETYPE_ASSISTANT.equals(property.getValueType())
				&& e.getFormShowParameter() instanceof ListShowParameter) {
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
					.add(new QFilter("group", "=", property.getValueSource()));
		}
	}

	/**
	 * Locks the flex cell (lock value 55) of each row of the page whose basedata field is empty: there is no
	 * flex property to fill in.
	 */
	@Override
	public void afterGridBindData(GridFlexBindDataEvent e) {
		EntryData page = e.getClientData();
		IDataEntityProperty prop = ((Control) e.getSource()).getModel().getProperty(e.getFlexKey());
		if (page == null || !(prop instanceof FlexProp)) {
			return;
		}
		String baseKey = ((FlexProp) prop).getBasePropertyKey();
		DynamicObject[] rows = page.getDataEntitys();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].containsProperty(baseKey) && rows[i].get(baseKey) == null) {
				Map<String, Object> meta = Collections.singletonMap("l", LOCK_ALL);
				e.getPartialFlex().put(e.getFlexKey(), page.getStartIndex() + i, meta);
			}
		}
	}

	/**
	 * The flex property of a panel field key "$$&lt;flex key&gt;__&lt;flex field&gt;".
	 */
	private static FlexProperty flexProperty(String fieldKey) {
		return FlexEntityMetaUtils.getFlexProperty(fieldKey.substring(fieldKey.indexOf("__") + 2));
	}
}
