package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * The data of a form: one data entity of the form's entity type, with its header values and entry rows, and the
 * events raised to the listeners when they change. Field keys name properties anywhere in the entity (header,
 * entry or sub-entry); an entry field is addressed with its row index, a sub-entry field also with the parent
 * row's index, and a missing row index means the entry's current row.
 */
public interface IDataModel {
	/**
	 * The entity type the data entity is of.
	 */
	MainEntityType getDataEntityType();

	/** The property with the key anywhere in the entity, or null. */
	IDataEntityProperty getProperty(String key);

	/** The data entity, created on first use. */
	DynamicObject getDataEntity();

	/**
	 * The data entity with its entries loaded (an entry read in batches: the batch held).
	 */
	DynamicObject getDataEntity(boolean includeEntry);

	/** Creates the new data: from the data a createNewData listener supplies, else from the entity type. */
	void createNewData();

	/** Takes the given data entity as the model's data. */
	void createNewData(DynamicObject dataEntity);

	/** From here to endInit, value and row changes raise no events. */
	void beginInit();

	/**
	 * Closes the span beginInit opened; from here on, value and row changes raise events again.
	 */
	void endInit();

	/** Whether the data is created and no beginInit is open. */
	boolean isInitialized();

	/** Keeps a snapshot of the data in the page cache. */
	void updateCache();

	/** Keeps the entry's rows in the page cache snapshot. */
	void updateEntryCache(DynamicObjectCollection entryRows);

	/** Drops the data and its page cache snapshot. */
	void release();

	/**
	 * The field's value; for an entry field, on the entry's current row.
	 */
	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);

	/**
	 * The value on the entry row at the index, or on the header for a header field.
	 */
	void setValue(String key, Object value, int rowIndex);

	/**
	 * For a sub-entry field, rowIndex counts within the sub-entry and parentRowIndex names the
	 * entry row it hangs under.
	 */
	void setValue(String key, Object value, int rowIndex, int parentRowIndex);

	/** Sets the field's value on the row (the header or an entry row) as a Web-API import does, raising no event. */
	void setFieldValueForWebApi(IDataEntityProperty prop, DynamicObject row, Object value, boolean checkImportable);

	/** Sets a basedata field to the record with the number, if one meets the filters. */
	void setItemValueByNumber(String key, String number, int rowIndex);

	/**
	 * As the overload above, with filters the basedata record must also meet.
	 */
	void setItemValueByNumber(String key, String number, int rowIndex, List<QFilter> filters);

	/** Sets a basedata field to the record with the primary key, if there is one. */
	void setItemValueByID(String key, Object pk, int rowIndex);

	/** Sets a basedata field to the record with the primary key, if it meets the filters. */
	void setItemValueByID(String key, Object pk, int rowIndex, List<QFilter> filters);

	/**
	 * Counts all rows of the entry, not only those a filter shows; getFilterEntryRowCount gives
	 * those.
	 */
	int getEntryRowCount(String entryKey);

	DynamicObjectCollection getEntryEntity(String entryKey);

	/** The rows from startIndex up to (not including) endIndex, as many as exist. */
	DynamicObject[] getEntryEntity(String entryKey, int startIndex, int endIndex);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	/** The focused row of the entry, -1 when it has none. */
	int getEntryCurrentRowIndex(String entryKey);

	/**
	 * Sets the row that entry fields address when no row index is given.
	 */
	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	/** Adds a row at the end and returns its index, or -1 when a listener cancelled. */
	int createNewEntryRow(String entryKey);

	/** Adds count rows at the end and returns their indexes (none when cancelled). */
	int[] batchCreateNewEntryRow(String entryKey, int count);

	/** Inserts a row after the given row and returns its index, or -1 when cancelled. */
	int insertEntryRow(String entryKey, int rowIndex);

	/** Inserts count rows after the given row and returns their indexes (none when cancelled). */
	int[] appendEntryRow(String entryKey, int rowIndex, int count);

	/**
	 * The indexes are those the rows have before the deletion, as the after-delete event reports
	 * them.
	 */
	void deleteEntryRows(String entryKey, int[] rowIndexs);

	/** Deletes every row of the entry. */
	void deleteEntryData(String entryKey);

	/** Moves the rows one place down; a row already at the bottom, or above one that is, stays. */
	void moveEntryRowsDown(String entryKey, int[] rowIndexs);

	/** The indexes of the rows after the given one to the end, the given one first if include is set. */
	int[] getEntryNextRows(String entryKey, int rowIndex, boolean include);

	/** How many rows of the entry follow the given one. */
	int getEntryNextRowCount(String entryKey, int rowIndex);

	/** Where the rows held in memory sit among all the entry's rows. */
	EntryInfo getEntryPageInfo(String entryKey);

	/** How many rows of a large entry are held in memory at a time. */
	int getEntryPageSize();

	/** Whether every entry row is held in memory, so no batch needs fetching. */
	boolean useTableCache();

	/** The filter and sort of the entry, to change and pass to filterEntry; null for a key that is no entry. */
	EntryQueryParam getEntryQueryParam(String entryKey);

	/** Filters and sorts the rows the grid shows; the rows themselves stay as they are. */
	void filterEntry(String entryKey, EntryQueryParam param);

	/** Whether the entry's rows are shown filtered or sorted. */
	boolean isFilterAndSortModel(String entryKey);

	/**
	 * How many rows the filter and sort show; each shown row maps back through
	 * getFilterEntryRowKeys.
	 */
	int getFilterEntryRowCount(String entryKey);

	/** The shown rows from startIndex up to (not including) endIndex. */
	DynamicObject[] getFilterEntryRows(String entryKey, int startIndex, int endIndex);

	/** The entry row indexes of the shown rows from startIndex up to (not including) endIndex. */
	List<Integer> getFilterEntryRowKeys(String entryKey, int startIndex, int endIndex);

	DynamicObject loadReferenceData(DynamicObjectType type, Object pk);

	/** The referenced records with the primary keys, by primary key. */
	Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pks);

	/** The referenced records with the primary keys of a type given as an entity type. */
	default Map<Object, DynamicObject> loadReferenceDataBatch(IDataEntityType type, Object[] pks) {
		// The cast throws ClassCastException for an entity type that is not a DynamicObjectType.
		return loadReferenceDataBatch((DynamicObjectType) type, pks);
	}

	/** The referenced records that meet the filters, by primary key. */
	Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, List<QFilter> filters);

	<T> T getService(Class<T> serviceClass);

	/**
	 * Values kept with the model under a key, for code that shares this model.
	 */
	void putContextVariable(String key, Object value);

	Object getContextVariable(String key);

	/**
	 * A later getContextVariable for the key gives null.
	 */
	void removeContextVariable(String key);

	/** The organization ("id", "number", "name") linked to the external organization id; empty when none is. */
	Map<String, Object> getOrgbyYzjorgId(String yzjOrgId);

	/** Stores a user's setting under the key. */
	void setCurrUserSetting(long userId, String key, String setting);

	/** Whether a value or row changed since the data was created. */
	boolean getDataChanged();

	/** The changes since the data was created, one line per changed field. */
	String getChangeDesc();

	/**
	 * Receives the data being created and rows being added, deleted and moved.
	 */
	void addDataModelListener(IDataModelListener listener);

	/**
	 * Receives the value changes.
	 */
	void addDataModelChangeListener(IDataModelChangeListener listener);
}
