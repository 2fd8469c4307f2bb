package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.field.format.FlexValueFormatter;

/**
 * What a control binds to the client: a data entity (the form's data or an entry row), its type
 * and its row index (-1 when it is not a row).
 */
public class BindingContext {
	private final IDataEntityType entityEntityType;
	private final Object dataEntity;
	private final int rowIndex;
	private final BindingContext parent;
	private final FlexValueFormatter flexValueFormatter;

	/** The whole data entity, not a row. */
	public BindingContext(DynamicObject dataEntity) {
		// A row index of -1 marks the whole entity, not a row.
		this(dataEntity, -1);
	}

	public BindingContext(DynamicObject dataEntity, int rowIndex) {
		// The type is read from the entity, so a null entity throws NullPointerException here.
		this(dataEntity.getDataEntityType(), dataEntity, rowIndex);
	}

	public BindingContext(IDataEntityType entityEntityType, Object dataEntity, int rowIndex) {
		// With no parent and no formatter, getFlexValueFormatter returns null.
		this(entityEntityType, dataEntity, rowIndex, null, null);
	}

	/**
	 * A row bound inside the parent context, with the flex values of its page already loaded.
	 */
	public BindingContext(IDataEntityType entityEntityType, Object dataEntity, int rowIndex, BindingContext parent,
			FlexValueFormatter flexValueFormatter) {
		this.entityEntityType = entityEntityType;
		this.dataEntity = dataEntity;
		this.rowIndex = rowIndex;
		this.parent = parent;
		this.flexValueFormatter = flexValueFormatter;
	}

	public IDataEntityType getEntityEntityType() {
		return entityEntityType;
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * The flex value formatter of this context, or of the nearest parent that has one; null when
	 * none has.
	 */
	public FlexValueFormatter getFlexValueFormatter() {
		// The context's own formatter wins. Only when it has none is the parent chain walked
		// upward.
		if (flexValueFormatter == null && parent != null) {
			return parent.getFlexValueFormatter();
		}
		return flexValueFormatter;
	}
}
