package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;

/**
 * Sends the records picked in an F7 list to a control of the client: their ids and the values it
 * shows.
 */
public class MessageProxy {

	/**
	 * Sends the basedata records of the rows: ids, and the values of their property fieldKey.
	 */
	public static void sendBaseDataSetValueAction(String controlKey, String fieldKey, String fieldName,
			BasedataEntityType entityType, ListSelectedRowCollection rows, IFormView view, int clientType,
			int rowIndex, String methodName) {
		sendRecords(controlKey, fieldKey, fieldName, entityType, rows, view, clientType, rowIndex, methodName);
	}

	/**
	 * Sends the bills of the rows: ids, and the values of their property fieldKey (the bill number when
	 * the bill has no such property).
	 */
	public static void sendRefBillSetValueAction(String controlKey, String fieldKey, String fieldName,
			BillEntityType entityType, ListSelectedRowCollection rows, IFormView view, int clientType, int rowIndex,
			String methodName) {
		// getBillNo() names the bill-number property, shown when the bill lacks fieldKey.
		String valueKey = entityType.findProperty(fieldKey) == null ? entityType.getBillNo() : fieldKey;
		sendRecords(controlKey, valueKey, fieldName, entityType, rows, view, clientType, rowIndex, methodName);
	}

	private static void sendRecords(String controlKey, String fieldKey, String fieldName, MainEntityType entityType,
			ListSelectedRowCollection rows, IFormView view, int clientType, int rowIndex, String methodName) {
		// All picked rows are loaded in one query by primary key.
		QFilter byPk = new QFilter(entityType.getPrimaryKey().getName(), "in", rows.getPrimaryKeyValues());
		List<Object> ids = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		// A picked id with no record adds nothing, so ids and values can be shorter than rows;
		// they stay paired by index.
		for (DynamicObject record : BusinessDataReader.loadFromCache(entityType.getName(), new QFilter[] { byPk })
				.values()) {
			// Ids are always sent as text whatever the key type, for example a long 1001 as
			// "1001".
			ids.add(record.getPkValue().toString());
			values.add(record.get(fieldKey));
		}
		sendBaseDataSetValueAction(controlKey, fieldName, view, clientType, rowIndex, methodName, ids, values);
	}

	/**
	 * Calls the control's method with "fieldName", "clientType", "rowIndex", "baseDataIds" (the ids)
	 * and "value" (the values shown).
	 */
	public static void sendBaseDataSetValueAction(String controlKey, String fieldName, IFormView view,
			int clientType, int rowIndex, String methodName, List<?> ids, List<?> values) {
		// These keys are the names the client control reads; renaming one breaks it.
		Map<String, Object> clientMeta = new HashMap<>();
		clientMeta.put("fieldName", fieldName);
		clientMeta.put("clientType", clientType);
		clientMeta.put("rowIndex", rowIndex);
		clientMeta.put("baseDataIds", ids);
		clientMeta.put("value", values);
		((IClientViewProxy) view.getService(IClientViewProxy.class)).invokeControlMethod(controlKey, methodName, clientMeta);
	}
}
