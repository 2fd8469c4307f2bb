package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;

/**
 * What the converters of one Web-API import share: the model the values go to and the import's settings, the
 * basedata found so far (primary keys by search item, records by entity and key, keys known to be missing) and
 * the errors, by the index of the row they belong to (NO_ROW for none).
 */
public class ApiPropConvertContext {
	/** The row index of errors that belong to no row. */
	public static final int NO_ROW = -1;

	private final IDataModel model;
	private boolean checkImportable;
	private boolean checkBasedataPerm;
	private ModelEventProxy modelEventProxy;
	/**
	 * A null value marks an empty search value, so use containsKey, not get, to tell whether an
	 * item was searched.
	 */
	private final Map<BasedataItem, Object> basePKs = new HashMap<>();
	private final Map<BasedataItem, BizBasedataPk> bizBasePKs = new HashMap<>();
	/**
	 * Outer key is the entity name, inner key the primary key.
	 */
	private final Map<String, Map<Object, DynamicObject>> baseObjs = new HashMap<>();
	private final Map<String, Set<Object>> pkIdsWithOutInDB = new HashMap<>();
	private boolean cacheMainOrgSuperiorOrgs;
	/**
	 * Starts empty; isCacheMainOrgSuperiorOrgs tells a lookup not yet made from one that found
	 * nothing.
	 */
	private Optional<List<Long>> mainOrgSuperiorOrgs = Optional.empty();
	/**
	 * LinkedHashMap keeps rows in the order of their first error, e.g. errors on rows 3, -1, 3
	 * give keys 3 then -1.
	 */
	private final Map<Integer, List<String>> errorInfos = new LinkedHashMap<>();

	public ApiPropConvertContext(IDataModel model) {
		this.model = model;
	}

	public IDataModel getModel() {
		return model;
	}

	/**
	 * The main business org of the imported data (the main org of the bill model); null when it has none.
	 */
	public Long getMainOrgId() {
		// Only a bill model has a main org here.
		return model instanceof IBillModel ? ((IBillModel) model).getMainOrgId() : null;
	}

	/**
	 * Whether fields that may not be imported are left unset.
	 */
	public boolean isCheckImportable() {
		return checkImportable;
	}

	/**
	 * Whether basedata is looked up within what the field may pick (its F7 filters and the user's data rules).
	 */
	public boolean isCheckBasedataPerm() {
		return checkBasedataPerm;
	}

	public void setCheckBasedataPerm(boolean checkBasedataPerm) {
		this.checkBasedataPerm = checkBasedataPerm;
	}

	/**
	 * Raises the import's events to the plugins; null when nobody listens.
	 */
	public ModelEventProxy getModelEventProxy() {
		return modelEventProxy;
	}

	public void setModelEventProxy(ModelEventProxy modelEventProxy) {
		this.modelEventProxy = modelEventProxy;
	}

	/**
	 * The primary key found for each search item (null for an empty search value).
	 */
	public Map<BasedataItem, Object> getBasePKs() {
		return basePKs;
	}

	/**
	 * What the lookup gave for the search items that did not find exactly one key at first.
	 */
	public Map<BasedataItem, BizBasedataPk> getBizBasePKs() {
		return bizBasePKs;
	}

	/**
	 * The basedata records loaded, by entity name and primary key.
	 */
	public Map<String, Map<Object, DynamicObject>> getBaseObjs() {
		return baseObjs;
	}

	/**
	 * Whether the primary key of the type was recorded as missing from the database.
	 */
	public boolean existPkIdsWithOutInDB(BasedataEntityType type, Object pkId) {
		// getOrDefault with a throwaway set avoids creating an entry for a type not seen yet.
		return pkIdsWithOutInDB.getOrDefault(type.getName(), new HashSet<>()).contains(pkId);
	}

	public void recordPkIdsWithOutInDB(BasedataEntityType type, Object pkId) {
		// Keyed by entity name, so types with the same name share one set.
		pkIdsWithOutInDB.computeIfAbsent(type.getName(), name -> new HashSet<>()).add(pkId);
	}

	/**
	 * Whether the superior orgs of the main org were asked for already.
	 */
	public boolean isCacheMainOrgSuperiorOrgs() {
		return cacheMainOrgSuperiorOrgs;
	}

	public void setCacheMainOrgSuperiorOrgs(boolean cacheMainOrgSuperiorOrgs) {
		this.cacheMainOrgSuperiorOrgs = cacheMainOrgSuperiorOrgs;
	}

	public Optional<List<Long>> getMainOrgSuperiorOrgs() {
		return mainOrgSuperiorOrgs;
	}

	public void setMainOrgSuperiorOrgs(Optional<List<Long>> mainOrgSuperiorOrgs) {
		this.mainOrgSuperiorOrgs = mainOrgSuperiorOrgs;
	}

	public void addErrorInfo(String message) {
		// Errors without a row go under NO_ROW (-1).
		addErrorInfo(NO_ROW, message);
	}

	public void addErrorInfo(int rowIndex, String message) {
		// Duplicate messages are kept; each call adds one.
		errorInfos.computeIfAbsent(rowIndex, row -> new ArrayList<>()).add(message);
	}

	/**
	 * The errors by row index, rows in the order their first error came.
	 */
	public Map<Integer, List<String>> getErrorInfos() {
		return errorInfos;
	}
}
