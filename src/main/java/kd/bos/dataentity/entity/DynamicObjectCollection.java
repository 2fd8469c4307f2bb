package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of an entry: data entities of the item type, held by a parent (the entity whose entry
 * this is). A row added takes the parent entity as its own parent. When the rows are read in
 * batches, the entry info says which batch is held and the rows loader reads another.
 */
public class DynamicObjectCollection extends java.util.ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads a batch of the rows of an entry from where they are kept.
	 */
	public interface RowsLoader {
		List<DynamicObject> load(DynamicObjectCollection rows, int startIndex, int count);
	}

	private transient DynamicObjectType type;
	private transient Object parent;
	private transient EntryInfo entryInfo;
	private transient RowsLoader rowsLoader;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	/**
	 * A collection over the given rows; the rows keep their own parents.
	 */
	public DynamicObjectCollection(DynamicObjectType type, Object parent, List<DynamicObject> rows) {
		this(type, parent);
		// super.addAll skips adopt, so the rows keep the parents they had.
		super.addAll(rows);
	}

	/**
	 * The item type given, else the type of the first row (a collection made without a type).
	 */
	public DynamicObjectType getDynamicObjectType() {
		return type == null && !isEmpty() ? get(0).getDynamicObjectType() : type;
	}

	public Object getParent() {
		return parent;
	}

	/**
	 * The topmost entity above this collection (the bill of an entry or sub-entry), or null.
	 */
	public DynamicObject getRootEntity() {
		Object at = parent;
		// Climbs while the holder itself has an entity parent. For a sub-entry this goes
		// collection → entry row → bill, and the bill is returned.
		while (at instanceof DynamicObject && ((DynamicObject) at).getParent() instanceof DynamicObject) {
			at = ((DynamicObject) at).getParent();
		}
		return at instanceof DynamicObject ? (DynamicObject) at : null;
	}

	/**
	 * A new row of the item type, added at the end.
	 */
	public DynamicObject addNew() {
		// Needs the item type given at construction; the type of existing rows is not used here.
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		adopt(row);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			adopt(row);
		}
		return super.addAll(rows);
	}

	private void adopt(DynamicObject row) {
		// Rows are adopted only under an entity parent. Null rows are added unchanged.
		if (row != null && parent instanceof DynamicObject) {
			row.setParent(parent);
		}
	}

	/**
	 * Which rows are held: all of them, unless the rows are read in batches.
	 */
	public EntryInfo getEntryInfo() {
		// Made anew on each call, not stored. With 5 rows held this gives start 0, batch size 5,
		// count 5.
		return entryInfo != null ? entryInfo : new EntryInfo(0, size(), size());
	}

	public void setEntryInfo(EntryInfo entryInfo) {
		this.entryInfo = entryInfo;
	}

	public void setRowsLoader(RowsLoader rowsLoader) {
		this.rowsLoader = rowsLoader;
	}

	/**
	 * Replaces the rows held by the batch starting at startIndex, read by the rows loader. Without
	 * a loader the collection holds all its rows and nothing is read.
	 */
	public void fetchEntryRows(int startIndex, int pageSize) {
		if (rowsLoader == null) {
			return;
		}
		// Read before clear(): without stored info the count comes from the rows held, which would
		// be 0 afterwards.
		Integer rowCount = getEntryInfo().getRowCount();
		List<DynamicObject> rows = rowsLoader.load(this, startIndex, pageSize);
		clear();
		addAll(rows);
		// The batch size kept is the one asked for, not the number of rows loaded. The total count
		// carries over.
		entryInfo = new EntryInfo(startIndex, pageSize, rowCount);
	}
}
