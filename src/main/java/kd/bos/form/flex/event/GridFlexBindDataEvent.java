package kd.bos.form.flex.event;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryData;
import kd.bos.form.flex.PartialFlexMeta;

/**
 * Event given to a flex type's basedata service after an entry grid has bound a page of rows: the flex field,
 * the data entity holding the entry, the page data sent to the client, and the per-row flex meta to send after.
 */
public class GridFlexBindDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String flexKey;
	/**
	 * transient like the other non-string fields, so only the flex key survives serialization.
	 */
	private final transient DynamicObject dataEntity;
	private transient EntryData clientData;
	/**
	 * Null until setPartialFlex is called; services add per-row meta to it.
	 */
	private transient PartialFlexMeta partialFlex;

	public GridFlexBindDataEvent(Object source, String flexKey, DynamicObject dataEntity) {
		super(source);
		this.flexKey = flexKey;
		this.dataEntity = dataEntity;
	}

	public String getFlexKey() {
		return flexKey;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public EntryData getClientData() {
		return clientData;
	}

	public void setClientData(EntryData clientData) {
		this.clientData = clientData;
	}

	public PartialFlexMeta getPartialFlex() {
		return partialFlex;
	}

	public void setPartialFlex(PartialFlexMeta partialFlex) {
		this.partialFlex = partialFlex;
	}
}
