/*
 * Checks the supplier field of the sample bill. Its lookup reads columns, widths, search fields
 * and page size from the supplier's row in t_bas_billparameter, and shows number and name through
 * the master record. Some tests rewrite or delete that row to reach each fallback and restore it
 * in a finally block. Other tests check that a form without a master searches its own fields, and
 * that the F7 list and the shown value go through the master.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.form.Views;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * The sample bill's supplier, a master-type basedata whose lookup settings come from its bill
 * parameter (t_bas_billparameter).
 */
public class BizBasedataEditTest {
	private FormView view;

	@BeforeEach
	public void open() {
		Views.login();
		view = Views.open("demo_bill");
		view.getActionResult();
	}

	@Test
	public void lookUpTakesTheBillParameterAndShowsTheMaster() {
		// The lookup helper clears pending actions, runs the search and returns the payload of the
		// resulting client call.
		Map<String, Object> data = lookUp(view, "Acme");
		// Each column reads as id, caption, width and visibility, and the id column is always sent
		// but hidden.
		assertEquals(Arrays.asList("id:内码:0.0:false", "masterid.number:编码:150.0:true", "masterid.name:名称:220.0:true",
				"contact:联系人:100.0:true"), columns(data));
		assertEquals(5, data.get("size"));
		// Records 2001 and 2003 share the S001 master, so both show its number and name; each row
		// ends with the record's id again.
		assertEquals(Arrays.asList(Arrays.asList(2001L, "S001", "Acme Parts", "Ann Lee", 2001L),
				Arrays.asList(2003L, "S001", "Acme Parts", "Cy Wu", 2003L)), data.get("data"));

		data = lookUp(view, "Delta");
		assertEquals(Arrays.asList(Arrays.asList(2002L, "S002", "Delta Metals", "Bo Chen", 2002L)), data.get("data"));
	}

	@Test
	public void withoutStoredColumnsOrBillParameterTheSettingFallsBack() {
		Object[] key = { "bd_supplier" };
		// The stored parameter is saved first, so the finally block can put it back as it was.
		String fdata = DB.query(DBRoute.basedata, "select fdata from t_bas_billparameter where fformid = ?", key,
				rs -> rs.next() ? rs.getString(1) : null);
		try {
			// no stored columns: the widths of the fuzzy-search setting
			DB.update(DBRoute.basedata, "update t_bas_billparameter set fdata = ? where fformid = ?",
					new Object[] { fdata.substring(0, fdata.indexOf(", \"entryentity\"")) + "}", "bd_supplier" });
			assertEquals(Arrays.asList("id:内码:0.0:false", "masterid.number:编码:120.0:true",
					"masterid.name:名称:200.0:true", "contact:联系人:100.0:true"), columns(lookUp(Views.open("demo_bill"), "Acme")));
			// an id column among the fuzzy-search columns adds no number or name
			DB.update(DBRoute.basedata, "update t_bas_billparameter set fdata = ? where fformid = ?", new Object[] {
					fdata.substring(0, fdata.indexOf(", \"entryentity\"")).replace("\"comboListFields\": [",
							"\"comboListFields\": [{\"id\": \"id\", \"caption\": \"ID\", \"width\": 0}, ") + "}",
					"bd_supplier" });
			assertEquals(Arrays.asList("id:内码:0.0:true", "masterid.number:编码:120.0:true",
					"masterid.name:名称:200.0:true", "contact:联系人:100.0:true"), columns(lookUp(Views.open("demo_bill"), "Acme")));

			// stored columns for the number only: the name is added once, the number not again
			DB.update(DBRoute.basedata, "update t_bas_billparameter set fdata = ? where fformid = ?",
					new Object[] { fdata.substring(0, fdata.lastIndexOf(", {")) + "]}", "bd_supplier" });
			assertEquals(Arrays.asList("id:内码:0.0:false", "masterid.number:编码:150.0:true",
					"masterid.name:名称:150.0:true", "contact:联系人:100.0:true"), columns(lookUp(Views.open("demo_bill"), "Acme")));

			// no bill parameter: the master's number and name, 10 rows
			DB.update(DBRoute.basedata, "delete from t_bas_billparameter where fformid = ?", key);
			Map<String, Object> data = lookUp(Views.open("demo_bill"), "Acme");
			assertEquals(Arrays.asList("id:内码:0.0:false", "masterid.number:编码:156.0:true",
					"masterid.name:名称:156.0:true"), columns(data));
			assertEquals(10, data.get("size"));
			assertEquals(Arrays.asList(2001L, "S001", "Acme Parts", 2001L), ((List<?>) data.get("data")).get(0));
		} finally {
			// The row is deleted before the insert, because some steps above leave it in place and
			// others delete it.
			DB.update(DBRoute.basedata, "delete from t_bas_billparameter where fformid = ?", key);
			DB.update(DBRoute.basedata, "insert into t_bas_billparameter (fformid, fdata) values (?, ?)",
					new Object[] { "bd_supplier", fdata });
		}
	}

	@Test
	public void storedColumnsOfDataWithoutMasterSearchItsOwnFields() {
		// The parameter stores a number column and searches on number and name for a form that has
		// no master.
		String fdata = "{\"fuzzySearch\": {\"searchFields\": [\"number\", \"name\"], \"comboListFields\": [{\"id\": \"number\"}]},"
				+ " \"entryentity\": [{\"fieldid\": \"number\", \"fieldname\": \"编码\", \"fieldwidth\": \"150\"}]}";
		DB.update(DBRoute.basedata, "insert into t_bas_billparameter (fformid, fdata) values (?, ?)",
				new Object[] { "bd_customer", fdata });
		try {
			// The setting is built directly from the entity type, without opening a form.
			FuzzySearch setting = new BizBasedataEdit()
					.buildDefLookUpSetting((BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_customer"));
			assertEquals(Arrays.asList("number", "name"), setting.getSearchFields());
		} finally {
			DB.update(DBRoute.basedata, "delete from t_bas_billparameter where fformid = ?", new Object[] { "bd_customer" });
		}
	}

	@Test
	public void theListAndTheValueGoThroughTheMaster() {
		BizBasedataEdit supplier = (BizBasedataEdit) view.getControl("supplier");
		supplier.click();
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bd_supplier", shown.get("billFormId"));
		ListShowParameter list = (ListShowParameter) view.getView((String) shown.get("pageId")).getFormShowParameter();
		// The list opens without a "useOrg" parameter.
		assertNull(list.getCustomParam("useOrg"));

		// S001-E names the record, while the client is shown the master's S001 number and name.
		supplier.setItemByNumber("S001-E");
		view.updateView("supplier");
		assertArrayEquals(new Object[] { "S001", "Acme Parts", null, null, null },
				(Object[]) Views.actions(view, "setFieldProperty").get(0).get(2));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> lookUp(FormView view, String text) {
		// Clearing first leaves the lookup call as the only action in the result that is read
		// next.
		view.getActionResult();
		((BizBasedataEdit) view.getControl("supplier")).getLookUpList(Arrays.<Object>asList("k", text));
		return (Map<String, Object>) ((List<Object>) Views.action(view, "InvokeControlMethod").get("args")).get(0);
	}

	@SuppressWarnings("unchecked")
	private static List<String> columns(Map<String, Object> data) {
		List<String> columns = new ArrayList<>();
		for (ShowColumn c : (List<ShowColumn>) data.get("columns")) {
			columns.add(c.getId() + ":" + c.getCaption() + ":" + c.getWidth() + ":" + c.isVisible());
		}
		return columns;
	}
}
