package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.TypeChange;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.BaseDataService;
import kd.bos.service.IBaseDataService;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.userconfig.UserConfigQuery;

/**
 * The data model of a form: one data entity of the form's main entity type, its values and entry rows, and
 * the events raised to the listeners registered on it (none while a beginInit is open). A field's value sits
 * on the header, or on a row of the entry its property belongs to: the row given, else the entry's current
 * row; a sub-entry's rows are those of its parent entry's row (given, else current). The data outlives the
 * request in the page cache: updateCache keeps a snapshot under "FormDataModel.&lt;entity name&gt;", a model
 * created over the same page and type takes it back, and release drops it.
 */
public class FormDataModel implements IBillModel {
	/** The setting of how many rows of a large entry are held in memory at a time. */
	public static final String ENTRY_PAGE_SIZE = "bos.entry.pagesize";
	/**
	 * Used when the ENTRY_PAGE_SIZE setting is blank or not set.
	 */
	private static final int DEFAULT_ENTRY_PAGE_SIZE = 10000;
	private static final String CACHE_PREFIX = "FormDataModel.";
	private static final String SEQ = "seq";

	private final MainEntityType entityType;
	private final IPageCache pageCache;
	private final List<IDataModelListener> listeners = new ArrayList<>();
	private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();
	/**
	 * Property changes go through this container, which calls firePropertyChanged to reach the
	 * change listeners.
	 */
	private final PropChangedContainer propChangedContainer = new PropChangedContainer(this::firePropertyChanged);
	private final Map<String, Object> contextVariables = new HashMap<>();
	private final IBaseDataService baseDataService = new BaseDataService();
	/** Current row and query parameter by entry key, lower case. */
	private final Map<String, Integer> currentRows = new HashMap<>();
	private final Map<String, EntryQueryParam> queryParams = new HashMap<>();
	/** The display names of the fields and entries changed since the data was created. */
	private final Set<String> changes = new LinkedHashSet<>();
	private DynamicObject dataEntity;
	/**
	 * The number of open beginInit calls; events are raised only at 0.
	 */
	private int initDepth;

	/**
	 * A model over the entity type, keeping its data in the page's cache; it starts with the data a model of
	 * the same type kept there, if any.
	 */
	public FormDataModel(MainEntityType entityType, IPageCache pageCache) {
		this.entityType = entityType;
		this.pageCache = pageCache;
		// Models of the same entity type over one page share this key, so the later model takes
		// the earlier one's data.
		String snapshot = pageCache.get(cacheKey());
		if (snapshot != null) {
			try {
				// Restored against this model's type; fields in the snapshot that the type lacks
				// are ignored.
				dataEntity = restore(SerializationUtils.getMapper().readTree(snapshot), entityType);
			} catch (java.io.IOException e) {
				// An unreadable snapshot stops construction instead of leaving the model with
				// empty data.
				throw new IllegalStateException("unreadable data snapshot of " + entityType.getName(), e);
			}
		}
	}

	@Override
	public MainEntityType getDataEntityType() {
		return entityType;
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		return entityType.findProperty(key);
	}

	@Override
	public DynamicObject getDataEntity() {
		return data();
	}

	/** The data, new data created when there is none; what the model itself reads and writes. */
	private DynamicObject data() {
		if (dataEntity == null) {
			// A read before any data exists creates it and raises the create events.
			createNewData();
		}
		return dataEntity;
	}

	/**
	 * The data always holds its entries; an entry held in batches keeps the batch it holds, which its grid
	 * changes.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return getDataEntity();
	}

	@Override
	public void createNewData() {
		BizDataEventArgs e = new BizDataEventArgs(this);
		for (IDataModelListener listener : listeners) {
			listener.createNewData(e);
		}
		// Listeners may supply the data through the event; with none, or with a value that is not
		// a DynamicObject, a fresh entity of the type is used.
		createNewData(e.getDataEntity() instanceof DynamicObject ? (DynamicObject) e.getDataEntity()
				: new DynamicObject(entityType));
	}

	/**
	 * Takes the data, then raises afterCreateNewData; what the listeners change then is part of the new data,
	 * not a change to it.
	 */
	@Override
	public void createNewData(DynamicObject data) {
		dataEntity = data;
		// Batching is set up before the listeners run, so afterCreateNewData sees only the first
		// batch of a large entry.
		holdInBatches(data);
		// Row positions and entry filters of the old data do not apply to the new data.
		currentRows.clear();
		queryParams.clear();
		// New data made while the main organization changes takes the new organization (and the bill type
		// the layout asks for).
		if ("true".equals(contextVariables.get("isChangingMainOrg"))) {
			// These values go through setValue, so propertyChanged is raised for them unless an
			// init is open; the changes they record are cleared at the end.
			setValue((String) contextVariables.get("mainOrgProName"), contextVariables.get("newOrgValue"));
		}
		// A default bill type is set only on a bill entity type.
		if (contextVariables.get("DEFAULT_BILLTYPE_ID") != null && entityType instanceof BillEntityType) {
			setValue(((BillEntityType) entityType).getBillType(), contextVariables.get("DEFAULT_BILLTYPE_ID"));
		}
		EventObject e = new EventObject(this);
		for (IDataModelListener listener : listeners) {
			listener.afterCreateNewData(e);
		}
		changes.clear();
	}

	/**
	 * An entry of a stored bill with more rows than the entry page size holds its first batch of rows, and
	 * reads another from the stored record when asked.
	 */
	private void holdInBatches(DynamicObject data) {
		Object pk = data.getPkValue();
		// New data, and data without a key, have no stored record to read batches from.
		if (!data.getDataEntityState().getFromDatabase() || pk == null) {
			return;
		}
		int pageSize = getEntryPageSize();
		for (IDataEntityProperty prop : entityType.getProperties()) {
			DynamicObjectCollection rows = prop instanceof EntryProp ? (DynamicObjectCollection) prop.getValue(data)
					: null;
			// Only entries directly on the header are held in batches; sub-entries are not.
			if (rows != null && rows.size() > pageSize) {
				rows.setEntryInfo(new EntryInfo(0, pageSize, rows.size()));
				// Rows past the page size are dropped from memory; with 25000 rows and a page size
				// of 10000, rows 10000 to 24999 go.
				rows.subList(pageSize, rows.size()).clear();
				rows.setRowsLoader((held, startIndex, count) -> {
					// Each batch reads the stored record again and cuts the rows out; a record no
					// longer stored gives no rows.
					DynamicObject stored = BusinessDataReader.loadFromCache(new Object[] { pk }, entityType, true).get(pk);
					List<DynamicObject> all = stored == null ? new ArrayList<>()
							: (DynamicObjectCollection) prop.getValue(stored);
					// Clamped so a start or count past the end gives fewer or no rows instead of
					// throwing; e.g. 20000 rows, start 15000, count 10000 give rows 15000 to
					// 19999.
					int from = Math.min(startIndex, all.size());
					return new ArrayList<>(all.subList(from, Math.min(from + count, all.size())));
				});
				// Marks the data as held in batches, which turns useTableCache off.
				data.getDataEntityState().setSplitPage(true);
			}
		}
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		// An extra endInit leaves the depth at 0 instead of going negative, so it cannot cancel
		// out a later beginInit.
		initDepth = Math.max(0, initDepth - 1);
	}

	@Override
	public boolean isInitialized() {
		// False before the data exists and while any init is open.
		return dataEntity != null && initDepth == 0;
	}

	/**
	 * Writes the snapshot when values were set since the last one (or there is none yet), and clears the
	 * entities' marks of what was set.
	 */
	@Override
	public void updateCache() {
		// clearDirty runs whenever there is data, so the marks are cleared even when nothing is
		// written; a missing snapshot is written even with no marks.
		if (dataEntity != null && (clearDirty(dataEntity) || pageCache.get(cacheKey()) == null)) {
			writeSnapshot();
		}
	}

	/**
	 * Writes the snapshot when the rows (read into their collection, which marks nothing as set) are this
	 * model's.
	 */
	@Override
	public void updateEntryCache(DynamicObjectCollection entryRows) {
		// Rows of another data entity leave the snapshot as it is.
		if (dataEntity != null && entryRows.getRootEntity() == dataEntity) {
			clearDirty(dataEntity);
			writeSnapshot();
		}
	}

	@Override
	public void release() {
		// With the snapshot gone, a later model over the page does not take the released data.
		pageCache.remove(cacheKey());
		dataEntity = null;
		currentRows.clear();
		queryParams.clear();
		changes.clear();
	}

	@Override
	public Object getValue(String key) {
		// -1 stands for the current row of the field's entry.
		return getValue(key, -1);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		IDataEntityProperty prop = requireProperty(key);
		// Unlike setValue, a missing row gives null instead of throwing.
		DynamicObject owner = ownerOf(prop, rowIndex, -1);
		return owner == null ? null : prop.getValue(owner);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1, -1);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		setValue(key, value, rowIndex, -1);
	}

	/**
	 * Sets the value and, when it differs from the one before, raises propertyChanged. A basedata field takes a
	 * record or a primary key (the record is loaded; null when none has the key); a multi-basedata field takes
	 * an array or collection of records or keys.
	 */
	@Override
	public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
		IDataEntityProperty prop = requireProperty(key);
		DynamicObject owner = ownerOf(prop, rowIndex, parentRowIndex);
		if (owner == null) {
			throw new IllegalArgumentException(String.format("%s has no row %d for %s", prop.getParent().getName(),
					rowIndex, key));
		}
		Object old = prop.getValue(owner);
		// Copied because assign refills the same collection in place, which would otherwise make
		// old equal to now.
		if (old instanceof DynamicObjectCollection) {
			old = new ArrayList<>((DynamicObjectCollection) old);
		}
		assign(prop, owner, value);
		Object now = prop.getValue(owner);
		// Setting the same value raises nothing and records no change.
		if (sameValue(old, now)) {
			return;
		}
		// The change is recorded even during an init; only the event is left out.
		changes.add(displayName(prop));
		if (initDepth == 0) {
			boolean header = isHeader(prop);
			String entryKey = prop.getParent().getName();
			// A header field reports row -1; an entry field reports the row given, else the
			// current row.
			int row = header ? -1 : rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex;
			// A parent row is reported only for a field of a sub-entry.
			ChangeData change = new ChangeData(row, header ? -1 : parentRow(entryKey, parentRowIndex), owner, old,
					now);
			propChangedContainer.raise(new PropertyChangedArgs(prop, new ChangeData[] { change }));
		}
	}

	/**
	 * Fields here carry no import setting, so every field may be imported whatever checkImportable says.
	 */
	@Override
	public void setFieldValueForWebApi(IDataEntityProperty prop, DynamicObject row, Object value,
			boolean checkImportable) {
		// Raises no event and records no change, unlike setValue.
		assign(prop, row, value);
	}

	private void assign(IDataEntityProperty prop, DynamicObject owner, Object value) {
		if (prop instanceof MulBasedataProp) {
			assignRecords((MulBasedataProp) prop, owner, value);
		} else if (prop instanceof DynamicCollectionProperty) {
			// Entry rows change through the row methods, not through a value.
			throw new IllegalArgumentException("an entry takes no value: " + prop.getName());
		} else if (prop instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
			// A key is loaded to its record; a key that no record has leaves null.
			prop.setValue(owner, loadReferenceData(((DynamicComplexProperty) prop).getComplexType(owner), value));
		} else {
			prop.setValue(owner, value);
		}
	}

	/** Replaces the rows of a multi-basedata field by one row per record found, in the order given. */
	private void assignRecords(MulBasedataProp prop, DynamicObject owner, Object value) {
		List<Object> items = new ArrayList<>();
		// A single value not in an array or collection counts as one item; null gives none.
		if (value instanceof Object[]) {
			items.addAll(Arrays.asList((Object[]) value));
		} else if (value instanceof Collection) {
			items.addAll((Collection<?>) value);
		} else if (value != null) {
			items.add(value);
		}
		BasedataProp ref = (BasedataProp) prop.getRefBaseProp();
		DynamicObjectType recordType = ref.getComplexType();
		List<Object> pks = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			// A row of this field's own type gives its record; records of any other type are kept
			// as they are.
			if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == prop.getItemType()) {
				items.set(i, ref.getValue(item));
			} else if (item != null && !(item instanceof DynamicObject)) {
				items.set(i, TypeChange.getRealPk(recordType, item));
				// Only keys are collected, so their records load in one batch.
				pks.add(items.get(i));
			}
		}
		Map<Object, DynamicObject> records = loadReferenceDataBatch(recordType, pks.toArray());
		DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(owner);
		// The old rows go first, so the field ends with exactly the records found.
		rows.clear();
		for (Object item : items) {
			Object record = item instanceof DynamicObject ? item : records.get(item);
			// Items with no record add no row; e.g. keys 1, 2 and 3 with no record for 2 give rows
			// for 1 and 3.
			if (record != null) {
				ref.setValue(rows.addNew(), record);
			}
		}
	}

	/** Equal values: records with the same primary key, decimals of the same value, else by equals. */
	private static boolean sameValue(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			Object pk = ((DynamicObject) a).getPkValue();
			// Two records without keys are equal only when they are the same object.
			return a == b || pk != null && pk.equals(((DynamicObject) b).getPkValue());
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			// compareTo rather than equals, so 1.0 and 1.00 count as the same value.
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	@Override
	public void setItemValueByNumber(String key, String number, int rowIndex) {
		setItemValueByNumber(key, number, rowIndex, Collections.<QFilter>emptyList());
	}

	/**
	 * A multi-basedata field takes several numbers separated by , or ; and gets the records found, in that
	 * order; a basedata field gets null when no record has the number.
	 */
	@Override
	public void setItemValueByNumber(String key, String number, int rowIndex, List<QFilter> filters) {
		IDataEntityProperty prop = requireProperty(key);
		List<String> numbers = new ArrayList<>();
		if (StringUtils.isNotBlank(number)) {
			// The ASCII semicolon and the full-width one both separate numbers, as does the comma.
			for (String n : prop instanceof MulBasedataProp ? number.split("[,;；]") : new String[] { number }) {
				// Blanks around a number are trimmed and empty parts, as in "a,,b", are dropped.
				if (!n.trim().isEmpty()) {
					numbers.add(n.trim());
				}
			}
		}
		List<Object> pks = new ArrayList<>();
		if (!numbers.isEmpty()) {
			String entityId = basedataEntityId(prop);
			MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
			// A type that is not basedata is taken as a bill and matched by its bill number.
			String numberKey = type instanceof BasedataEntityType ? ((BasedataEntityType) type).getSearchNumberKey()
					: ((BillEntityType) type).getBillNo();
			Collection<DynamicObject> found = findRecords(entityId, filters,
					new QFilter(numberKey, "in", numbers));
			// The loop runs over the numbers given, not the records found, so their order and any
			// repeat are kept; a number with no record is left out.
			for (String n : numbers) {
				for (DynamicObject record : found) {
					if (n.equals(record.getString(numberKey))) {
						pks.add(record.getPkValue());
						break;
					}
				}
			}
		}
		setRecords(prop, pks, rowIndex);
	}

	@Override
	public void setItemValueByID(String key, Object pk, int rowIndex) {
		setItemValueByID(key, pk, rowIndex, Collections.<QFilter>emptyList());
	}

	/** The field gets the record with the key when it meets the filters, else null. */
	@Override
	public void setItemValueByID(String key, Object pk, int rowIndex, List<QFilter> filters) {
		IDataEntityProperty prop = requireProperty(key);
		List<Object> pks = new ArrayList<>();
		if (pk != null) {
			String entityId = basedataEntityId(prop);
			MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
			// The key is converted to the primary key's type, so a key given as text still
			// matches.
			for (DynamicObject record : findRecords(entityId, filters,
					new QFilter(type.getPrimaryKey().getName(), "=", TypeChange.getRealPk(type, pk)))) {
				pks.add(record.getPkValue());
			}
		}
		setRecords(prop, pks, rowIndex);
	}

	private void setRecords(IDataEntityProperty prop, List<Object> pks, int rowIndex) {
		// A basedata field takes the first key found, or null to clear it when none was found.
		Object value = prop instanceof MulBasedataProp ? pks.toArray() : pks.isEmpty() ? null : pks.get(0);
		setValue(prop.getName(), value, rowIndex);
	}

	private static String basedataEntityId(IDataEntityProperty prop) {
		if (prop instanceof IRefBillField) {
			return ((IRefBillField) prop).getBillEntityId();
		}
		if (!(prop instanceof IBasedataField)) {
			throw new IllegalArgumentException(prop.getName() + " is no basedata field");
		}
		return ((IBasedataField) prop).getBaseEntityId();
	}

	private static Collection<DynamicObject> findRecords(String entityId, List<QFilter> filters, QFilter filter) {
		// Copied so the caller's list, which may be immutable like emptyList, is not changed.
		List<QFilter> all = new ArrayList<>(filters);
		all.add(filter);
		return BusinessDataReader.loadFromCache(entityId, all.toArray(new QFilter[0])).values();
	}

	/** All the rows of an entry held in batches, not only the batch held. */
	@Override
	public int getEntryRowCount(String entryKey) {
		DynamicObjectCollection rows = rowsOf(entryKey, -1);
		// The batch info's row count is the total; without one, the rows held are all the rows.
		Integer count = rows == null ? null : rows.getEntryInfo().getRowCount();
		return rows == null ? 0 : count == null ? rows.size() : count;
	}

	/** The rows of the entry (of the parent entry's current row for a sub-entry); empty when there is none. */
	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		DynamicObjectCollection rows = rowsOf(entryKey, -1);
		// A fresh empty collection outside the data, so rows added to it are not kept.
		return rows != null ? rows : new DynamicObjectCollection(entryProp(entryKey).getItemType(), null);
	}

	/** The indexes count among all rows of an entry held in batches; only the rows of the batch held come. */
	@Override
	public DynamicObject[] getEntryEntity(String entryKey, int startIndex, int endIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		// Shifted by the batch start; e.g. with a batch from row 10000, asking for 10005 to 10010
		// gives held rows 5 to 9.
		int first = rows.getEntryInfo().getStartRowIndex();
		int from = Math.max(0, startIndex - first);
		int to = Math.min(endIndex - first, rows.size());
		return from >= to ? new DynamicObject[0] : rows.subList(from, to).toArray(new DynamicObject[0]);
	}

	/** The row, or null when the entry has no row with the index (or does not hold it). */
	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		return heldRow(rowsOf(entryKey, -1), rowIndex);
	}

	/** The row with the index among all rows of the entry, when held; null else. */
	private static DynamicObject heldRow(DynamicObjectCollection rows, int rowIndex) {
		// A null collection, or an index outside the held batch, gives null.
		int at = rows == null ? -1 : rowIndex - rows.getEntryInfo().getStartRowIndex();
		return at >= 0 && at < rows.size() ? rows.get(at) : null;
	}

	/** The row set current (the first when none was set), kept within the rows; 0 for the header (the main entity). */
	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		// The main entity counts as an entry whose only row is 0.
		if (entityType.getName().equalsIgnoreCase(entryKey)) {
			return 0;
		}
		int size = getEntryRowCount(entryKey);
		Integer row = currentRows.get(entryKey.toLowerCase());
		// A negative row set by the caller means no current row.
		if (size == 0 || row != null && row < 0) {
			return -1;
		}
		// Clamped to the last row; e.g. row 7 set on an entry of 5 rows gives 4.
		return Math.min(row == null ? 0 : row, size - 1);
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		// Not checked against the rows; reading the current row clamps it.
		currentRows.put(entryKey.toLowerCase(), rowIndex);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		// insertRows clamps Integer.MAX_VALUE to the row count, so the row goes at the end.
		int[] rows = insertRows(entryKey, Integer.MAX_VALUE, 1);
		return rows.length == 0 ? -1 : rows[0];
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		return insertRows(entryKey, Integer.MAX_VALUE, count);
	}

	/** Inserts a row at the index, before the row that had it (at the end past the last row). */
	@Override
	public int insertEntryRow(String entryKey, int rowIndex) {
		int[] rows = insertRows(entryKey, rowIndex, 1);
		return rows.length == 0 ? -1 : rows[0];
	}

	/** Inserts the rows after the given row; at the end for a negative index. */
	@Override
	public int[] appendEntryRow(String entryKey, int rowIndex, int count) {
		// After row 2 means at index 3.
		return insertRows(entryKey, rowIndex < 0 ? Integer.MAX_VALUE : rowIndex + 1, count);
	}

	private int[] insertRows(String entryKey, int position, int count) {
		EntryProp prop = entryProp(entryKey);
		DynamicObjectCollection rows = existingRows(entryKey);
		int at = Math.max(0, Math.min(position, rows.size()));
		// Checked after the entry lookup, so an unknown entry throws even for a count of 0.
		if (count <= 0) {
			return new int[0];
		}
		RowDataEntity[] added = new RowDataEntity[count];
		int[] indexes = new int[count];
		for (int i = 0; i < count; i++) {
			// The rows are built before the event, so beforeAddRow sees the rows to be added and
			// may cancel them.
			added[i] = new RowDataEntity(at + i, new DynamicObject(prop.getItemType()));
			indexes[i] = at + i;
		}
		// During an init, rows are added with no events and nothing can cancel them.
		if (initDepth == 0) {
			BeforeAddRowEventArgs e = new BeforeAddRowEventArgs(prop, added);
			listeners.forEach(l -> l.beforeAddRow(e));
			if (e.isCancel()) {
				return new int[0];
			}
		}
		// Read before the insert, while the index still points at the old row.
		int current = getEntryCurrentRowIndex(entryKey);
		for (RowDataEntity row : added) {
			// Added in order, each at its own index, so they sit together from at onward.
			rows.add(row.getRowIndex(), row.getDataEntity());
		}
		renumber(rows);
		// A current row at or after the insert point moves down with its data; e.g. current 3 with
		// 2 rows inserted at 1 becomes 5.
		if (current >= at) {
			currentRows.put(entryKey.toLowerCase(), current + count);
		}
		changes.add(displayName(prop));
		if (initDepth == 0) {
			AfterAddRowEventArgs e = new AfterAddRowEventArgs(prop, added);
			listeners.forEach(l -> l.afterAddRow(e));
		}
		return indexes;
	}

	/** Deletes the rows with the indexes; indexes the entry does not have are passed over. */
	@Override
	public void deleteEntryRows(String entryKey, int[] rowIndexs) {
		EntryProp prop = entryProp(entryKey);
		DynamicObjectCollection rows = existingRows(entryKey);
		// A sorted set drops duplicates; out-of-range indexes were passed over above.
		TreeSet<Integer> valid = new TreeSet<>();
		for (int r : rowIndexs) {
			if (r >= 0 && r < rows.size()) {
				valid.add(r);
			}
		}
		if (valid.isEmpty()) {
			return;
		}
		// Listeners get the indexes in ascending order, each once.
		int[] deleted = valid.stream().mapToInt(Integer::intValue).toArray();
		if (initDepth == 0) {
			BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(prop, deleted);
			listeners.forEach(l -> l.beforeDeleteRow(e));
			if (e.isCancel()) {
				return;
			}
		}
		int current = getEntryCurrentRowIndex(entryKey);
		// Removed from the highest index down, so the lower indexes still point at their rows.
		for (int r : valid.descendingSet()) {
			rows.remove(r);
		}
		renumber(rows);
		if (current >= 0) {
			// The current row moves up by the rows deleted before it; e.g. current 5 with rows 1,
			// 2 and 7 deleted becomes 3. A deleted current row leaves the row after it current.
			currentRows.put(entryKey.toLowerCase(), current - valid.headSet(current).size());
		}
		changes.add(displayName(prop));
		if (initDepth == 0) {
			AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(prop, deleted);
			listeners.forEach(l -> l.afterDeleteRow(e));
		}
	}

	@Override
	public void deleteEntryData(String entryKey) {
		EntryProp prop = entryProp(entryKey);
		DynamicObjectCollection rows = existingRows(entryKey);
		if (initDepth == 0) {
			BeforeDeleteEntryEventArgs e = new BeforeDeleteEntryEventArgs(prop);
			listeners.forEach(l -> l.beforeDeleteEntry(e));
			if (e.isCancel()) {
				return;
			}
		}
		rows.clear();
		// With no rows left, the first row added later becomes the current row.
		currentRows.remove(entryKey.toLowerCase());
		changes.add(displayName(prop));
		if (initDepth == 0) {
			AfterDeleteEntryEventArgs e = new AfterDeleteEntryEventArgs(prop);
			listeners.forEach(l -> l.afterDeleteEntry(e));
		}
	}

	/** The current row moves with its data. */
	@Override
	public void moveEntryRowsDown(String entryKey, int[] rowIndexs) {
		EntryProp prop = entryProp(entryKey);
		DynamicObjectCollection rows = existingRows(entryKey);
		TreeSet<Integer> moving = new TreeSet<>();
		for (int r : rowIndexs) {
			if (r >= 0 && r < rows.size()) {
				moving.add(r);
			}
		}
		List<Integer> moved = new ArrayList<>();
		int current = getEntryCurrentRowIndex(entryKey);
		int bottom = rows.size() - 1;
		// Rows move from the bottom up; a row at the bottom, or right above a row that could not
		// move, stays put, so a block at the end keeps its place.
		for (int r : moving.descendingSet()) {
			if (r >= bottom) {
				bottom = r - 1;
				continue;
			}
			rows.add(r + 1, rows.remove(r));
			// Listeners get the new indexes in ascending order.
			moved.add(0, r + 1);
			// The current row follows its data, and the row it swapped with takes its old place.
			current = current == r ? r + 1 : current == r + 1 ? r : current;
		}
		if (moved.isEmpty()) {
			return;
		}
		currentRows.put(entryKey.toLowerCase(), current);
		renumber(rows);
		changes.add(displayName(prop));
		if (initDepth == 0) {
			AfterMoveEntryEventArgs e = new AfterMoveEntryEventArgs(prop,
					moved.stream().mapToInt(Integer::intValue).toArray());
			listeners.forEach(l -> l.afterMoveEntryDown(e));
		}
	}

	@Override
	public int[] getEntryNextRows(String entryKey, int rowIndex, boolean include) {
		// A negative row counts from row 0; e.g. row 3 of 6 rows gives 4 and 5, or 3, 4 and 5 with
		// include.
		int from = Math.max(0, include ? rowIndex : rowIndex + 1);
		int size = getEntryRowCount(entryKey);
		int[] rows = new int[Math.max(0, size - from)];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = from + i;
		}
		return rows;
	}

	@Override
	public int getEntryNextRowCount(String entryKey, int rowIndex) {
		return getEntryNextRows(entryKey, rowIndex, false).length;
	}

	@Override
	public EntryInfo getEntryPageInfo(String entryKey) {
		DynamicObjectCollection rows = rowsOf(entryKey, -1);
		return rows == null ? null : rows.getEntryInfo();
	}

	/** The setting ENTRY_PAGE_SIZE, 10000 when not set. */
	@Override
	public int getEntryPageSize() {
		String size = SystemPropertyUtils.getProptyByTenant(ENTRY_PAGE_SIZE);
		// Read on each call; a value that is not a number throws NumberFormatException.
		return StringUtils.isBlank(size) ? DEFAULT_ENTRY_PAGE_SIZE : Integer.parseInt(size.trim());
	}

	@Override
	public boolean useTableCache() {
		// Any entry held in batches turns the table cache off for the whole data.
		return !getDataEntity().getDataEntityState().isSplitPage();
	}

	@Override
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		if (!(getProperty(entryKey) instanceof EntryProp)) {
			return null;
		}
		// Only an entry has a query parameter; an empty one is created and kept on the first
		// request.
		return queryParams.computeIfAbsent(entryKey.toLowerCase(), k -> new EntryQueryParam());
	}

	@Override
	public void filterEntry(String entryKey, EntryQueryParam param) {
		queryParams.put(entryKey.toLowerCase(), param);
	}

	@Override
	public boolean isFilterAndSortModel(String entryKey) {
		EntryQueryParam param = queryParams.get(entryKey.toLowerCase());
		return param != null && param.needFilterAndSort();
	}

	@Override
	public int getFilterEntryRowCount(String entryKey) {
		// While filtering or sorting is on, only the rows that meet the filters count.
		return isFilterAndSortModel(entryKey) ? shownRowKeys(entryKey).size() : getEntryRowCount(entryKey);
	}

	@Override
	public DynamicObject[] getFilterEntryRows(String entryKey, int startIndex, int endIndex) {
		if (!isFilterAndSortModel(entryKey)) {
			return getEntryEntity(entryKey, startIndex, endIndex);
		}
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		List<Integer> keys = getFilterEntryRowKeys(entryKey, startIndex, endIndex);
		DynamicObject[] shown = new DynamicObject[keys.size()];
		for (int i = 0; i < shown.length; i++) {
			// The keys index the rows held, so in an entry held in batches they count from the
			// batch start.
			shown[i] = rows.get(keys.get(i));
		}
		return shown;
	}

	@Override
	public List<Integer> getFilterEntryRowKeys(String entryKey, int startIndex, int endIndex) {
		List<Integer> keys = shownRowKeys(entryKey);
		int from = Math.max(0, startIndex);
		int to = Math.min(endIndex, keys.size());
		return from >= to ? new ArrayList<>(0) : new ArrayList<>(keys.subList(from, to));
	}

	/**
	 * The indexes of the rows shown, in the order shown: the rows meeting every filter item, sorted by the sort
	 * items (1 ascending, else descending); a basedata value is compared by its first display property.
	 */
	private List<Integer> shownRowKeys(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		// The keys start as every held row, in held order.
		List<Integer> keys = new ArrayList<>(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			keys.add(i);
		}
		EntryQueryParam param = queryParams.get(entryKey.toLowerCase());
		if (param == null || !param.needFilterAndSort()) {
			return keys;
		}
		if (param.getFilterItems() != null) {
			for (EntryFilterItemInfo item : param.getFilterItems()) {
				CompareType ct = CompareType.get(item.getCompareType());
				// An unknown compare type fails the whole query instead of being passed over.
				if (ct == null) {
					throw new IllegalArgumentException("unknown compare type " + item.getCompareType());
				}
				// Each filter item removes the rows it rejects, so a row must meet every item.
				keys.removeIf(i -> !ct.test(shownValue(rows.get(i), item.getPropName(), item.getDisplayProps()),
						item.getValue()));
			}
		}
		Comparator<Integer> order = null;
		for (EntrySortItemInfo item : param.getSortItems() == null ? Collections.<EntrySortItemInfo>emptyList()
				: param.getSortItems()) {
			Comparator<Integer> c = (a, b) -> CompareType.compare(
					shownValue(rows.get(a), item.getSortColumnName(), item.getDisplayProps()),
					shownValue(rows.get(b), item.getSortColumnName(), item.getDisplayProps()));
			// Any sort style other than 1 sorts in descending order.
			c = item.getSortStyle() == 1 ? c : c.reversed();
			// Later sort items only break ties left by earlier ones.
			order = order == null ? c : order.thenComparing(c);
		}
		if (order != null) {
			// List.sort is stable, so rows equal on every sort item keep their held order.
			keys.sort(order);
		}
		return keys;
	}

	private static Object shownValue(DynamicObject row, String field, String[] displayProps) {
		// A field the row lacks compares as null.
		Object value = row.containsProperty(field) ? row.get(field) : null;
		// Only the first display property is used, and only when the record has it; otherwise the
		// record itself is compared.
		if (value instanceof DynamicObject && displayProps != null && displayProps.length > 0
				&& ((DynamicObject) value).containsProperty(displayProps[0])) {
			return ((DynamicObject) value).get(displayProps[0]);
		}
		return value;
	}

	/** The record with the key (given as text or typed), or null. */
	@Override
	public DynamicObject loadReferenceData(DynamicObjectType type, Object pk) {
		if (pk == null) {
			return null;
		}
		// Converted to the key type, so a key given as text finds the same record as a typed one.
		Object key = TypeChange.getRealPk(type, pk);
		return BusinessDataReader.loadFromCache(new Object[] { key }, type, true).get(key);
	}

	@Override
	public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pks) {
		Object[] keys = new Object[pks.length];
		for (int i = 0; i < pks.length; i++) {
			// The returned map is keyed by the converted keys, not by the keys as given.
			keys[i] = TypeChange.getRealPk(type, pks[i]);
		}
		return BusinessDataReader.loadFromCache(keys, type, true);
	}

	@Override
	public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, List<QFilter> filters) {
		return BusinessDataReader.loadFromCache(type, filters.toArray(new QFilter[0]));
	}

	/** The page cache, the property-changed container and the basedata service. */
	@Override
	public <T> T getService(Class<T> serviceClass) {
		// The first service that is an instance of the class is returned; any other class gives
		// null.
		for (Object service : new Object[] { pageCache, propChangedContainer, baseDataService }) {
			if (serviceClass.isInstance(service)) {
				return serviceClass.cast(service);
			}
		}
		return null;
	}

	@Override
	public void putContextVariable(String key, Object value) {
		contextVariables.put(key, value);
	}

	@Override
	public Object getContextVariable(String key) {
		return contextVariables.get(key);
	}

	@Override
	public void removeContextVariable(String key) {
		contextVariables.remove(key);
	}

	/**
	 * Looks the id up in the "yzjorgid" field of the organizations the main organization field
	 * picks from.
	 */
	@Override
	public Map<String, Object> getOrgbyYzjorgId(String yzjOrgId) {
		Map<String, Object> org = new HashMap<>();
		MainOrgProp prop = entityType.getMainOrgProperty();
		if (prop == null) {
			return org;
		}
		for (DynamicObject record : findRecords(prop.getBaseEntityId(), Collections.<QFilter>emptyList(),
				new QFilter("yzjorgid", "=", yzjOrgId))) {
			// With several matches the last one read is kept; with none the map stays empty.
			org.put("id", record.getPkValue());
			org.put("number", record.getString("number"));
			org.put("name", record.getString("name"));
		}
		return org;
	}

	/** The primary key of the main organization, or null when there is none. */
	@Override
	public Long getMainOrgId() {
		String mainOrg = entityType.getMainOrg();
		Object org = mainOrg == null ? null : getValue(mainOrg);
		// The key is cast to Long; a key of another type throws ClassCastException.
		return org instanceof DynamicObject ? (Long) ((DynamicObject) org).getPkValue() : null;
	}

	@Override
	public void setCurrUserSetting(long userId, String key, String setting) {
		new UserConfigQuery().saveUserConfig(key, userId, setting);
	}

	@Override
	public boolean getDataChanged() {
		return !changes.isEmpty();
	}

	/** The display names of the changed fields and entries, one per line. */
	@Override
	public String getChangeDesc() {
		// The names come in the order they first changed, each once.
		return String.join("\r\n", changes);
	}

	@Override
	public void addDataModelListener(IDataModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		changeListeners.add(listener);
	}

	private void firePropertyChanged(PropertyChangedArgs e) {
		// Only change listeners get property changes; data model listeners do not.
		for (IDataModelChangeListener listener : changeListeners) {
			listener.propertyChanged(e);
		}
	}

	private IDataEntityProperty requireProperty(String key) {
		IDataEntityProperty prop = getProperty(key);
		if (prop == null) {
			throw new IllegalArgumentException(entityType.getName() + " has no field " + key);
		}
		return prop;
	}

	private EntryProp entryProp(String entryKey) {
		IDataEntityProperty prop = getProperty(entryKey);
		if (!(prop instanceof EntryProp)) {
			throw new IllegalArgumentException(entityType.getName() + " has no entry " + entryKey);
		}
		return (EntryProp) prop;
	}

	private boolean isHeader(IDataEntityProperty prop) {
		IDataEntityType owner = prop.getParent();
		// A parent with the main type's name counts as the header even when it is another type
		// instance; names match ignoring case.
		return owner == null || owner == entityType || owner.getName().equalsIgnoreCase(entityType.getName());
	}

	/**
	 * The data entity holding the property's value: the header, or the row (the given one, else the current
	 * one) of the entry the property belongs to; null when there is no such row.
	 */
	private DynamicObject ownerOf(IDataEntityProperty prop, int rowIndex, int parentRowIndex) {
		if (isHeader(prop)) {
			return data();
		}
		String entryKey = prop.getParent().getName();
		DynamicObjectCollection rows = rowsOf(entryKey, parentRowIndex);
		// With no row index, the entry's current row is used.
		return heldRow(rows, rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex);
	}

	/** The rows of the entry in its parent row (the given one, else the current one); null without one. */
	private DynamicObjectCollection rowsOf(String entryKey, int parentRowIndex) {
		EntryProp prop = entryProp(entryKey);
		// Goes back through ownerOf, so a sub-entry's rows are found through the parent entry's
		// row.
		DynamicObject owner = ownerOf(prop, parentRowIndex, -1);
		return owner == null ? null : (DynamicObjectCollection) prop.getValue(owner);
	}

	private DynamicObjectCollection existingRows(String entryKey) {
		DynamicObjectCollection rows = rowsOf(entryKey, -1);
		if (rows == null) {
			throw new IllegalArgumentException("the parent entry of " + entryKey + " has no current row");
		}
		return rows;
	}

	/** The parent row of a sub-entry's rows: the given one, else the parent entry's current row; -1 for an entry. */
	private int parentRow(String entryKey, int parentRowIndex) {
		EntryProp prop = entryProp(entryKey);
		// An entry on the header has no parent row; a given parent row is used as it is.
		if (isHeader(prop) || parentRowIndex >= 0) {
			return isHeader(prop) ? -1 : parentRowIndex;
		}
		return getEntryCurrentRowIndex(prop.getParent().getName());
	}

	/** Gives the rows their one-based sequence numbers, where the rows have a "seq" field. */
	private static void renumber(DynamicObjectCollection rows) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).containsProperty(SEQ)) {
				// Numbered from 1 in list order, so the sequence follows every insert, delete and
				// move.
				rows.get(i).set(SEQ, i + 1);
			}
		}
	}

	private static String displayName(IDataEntityProperty prop) {
		return prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
	}

	private String cacheKey() {
		return CACHE_PREFIX + entityType.getName();
	}

	private void writeSnapshot() {
		// The whole data entity is written, entry rows included.
		pageCache.put(cacheKey(), DataEntitySerializer.serializerToString(dataEntity, new DataEntitySerializerOption()));
	}

	/** Clears the marks of what was set, on the entity and its entry rows; whether there were any. */
	private static boolean clearDirty(DynamicObject entity) {
		boolean dirty = !entity.getLastDirty().isEmpty();
		entity.getLastDirty().clear();
		for (IDataEntityProperty prop : entity.getDataEntityType().getProperties()) {
			if (prop instanceof DynamicCollectionProperty) {
				for (DynamicObject row : (DynamicObjectCollection) prop.getValue(entity)) {
					// The |= operator always runs clearDirty, so every row is cleared even after a
					// mark was found.
					dirty |= clearDirty(row);
				}
			}
		}
		return dirty;
	}

	/**
	 * The data entity a snapshot holds: its values, entry rows and state; referenced records (kept in the
	 * snapshot by their primary key) are loaded again.
	 */
	private DynamicObject restore(JsonNode node, DynamicObjectType type) {
		DynamicObject entity = new DynamicObject(type);
		List<BasedataProp> references = new ArrayList<>();
		for (IDataEntityProperty prop : type.getProperties()) {
			JsonNode value = node.get(prop.getName());
			// Basedata values are set after the loop, once the id property they read from is
			// restored.
			if (prop instanceof BasedataProp) {
				references.add((BasedataProp) prop);
			} else if (value == null || value.isNull() || prop instanceof DynamicComplexProperty) {
				continue;
			} else if (prop instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(entity);
				for (JsonNode row : value) {
					rows.add(restore(row, ((DynamicCollectionProperty) prop).getItemType()));
				}
			} else {
				// Simple values are converted to the property's type by the shared mapper.
				prop.setValue(entity, SerializationUtils.getMapper().convertValue(value, prop.getPropertyType()));
			}
		}
		for (BasedataProp prop : references) {
			prop.setValue(entity, loadReferenceData(prop.getComplexType(entity), entity.get(prop.getRefIdPropName())));
		}
		JsonNode state = node.path(DataEntitySerializer.STATE_FIELD);
		// A missing state field reads as false.
		entity.getDataEntityState().setFromDatabase(state.path("fromDatabase").asBoolean());
		entity.getDataEntityState().setSplitPage(state.path("splitPage").asBoolean());
		// Cleared last so the restored values do not count as set; the next updateCache writes
		// only after a change.
		entity.getLastDirty().clear();
		return entity;
	}
}
