/*
 * Exercises the per-user column setup of the entry grid entryentity on stored demo_bill 1. It
 * covers the settings dialog opened from the grid, what the parent is sent after a save or a
 * reset, rendering with the setup switched off, column freezing, and a stored grid option for cell
 * sums. Each test logs in and opens the bill, then deletes the saved setup afterwards. The helpers
 * pick createGridColumns calls for entryentity out of the InvokeControlMethod actions and read
 * their columns or options.
 */
package kd.bos.form.gridconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.Views;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.userconfig.GridConfigDAO;

class GridConfigRenderUtilsTest {
	/**
	 * The bill opened before each test; some steps open a second copy to see how a fresh load
	 * renders.
	 */
	private FormView view;

	@BeforeEach
	void openStoredBill() {
		Views.login();
		view = open();
	}

	@AfterEach
	void forgetTheUsersColumns() {
		// This runs even when a test fails, so a saved column order cannot change what the next
		// test sees.
		new GridConfigDAO().deleteGridConfig("demo_bill", "entryentity");
	}

	@Test
	void rendersTheColumnsTheUserSetInTheDialog() {
		((EntryGrid) view.getControl("entryentity")).listFieldsControl(new ArrayList<>());
		// listFieldsControl opens the settings dialog, whose page id comes from the showForm
		// action.
		FormView dialog = (FormView) view.getView((String) Views.action(view, "showForm").get("pageId"));
		// The dialog receives the current setup as a JSON list in its gridConfig parameter.
		List<GridConfigurationRow> offered = SerializationUtils.fromJsonStringToList(
				dialog.getFormShowParameter().getCustomParam("gridConfig"), GridConfigurationRow.class);
		// The columns are offered in metadata order, and material comes frozen and 160 wide.
		assertEquals(Arrays.asList("material", "qty", "lineamount", "price"), keys(offered));
		assertTrue(offered.get(0).isFreeze());
		assertEquals(160, offered.get(0).getColWidth());

		Map<String, Object> chosen = new HashMap<>();
		chosen.put("action", "setConfig");
		chosen.put("gridConfigKey", "entryentity");
		// The choice puts price first at width 120, freezes material and hides qty; lineamount
		// keeps its defaults.
		chosen.put("gridConfig", "[{\"fieldKey\":\"price\",\"colWidth\":120},{\"fieldKey\":\"material\",\"freeze\":true},"
				+ "{\"fieldKey\":\"qty\",\"hide\":true},{\"fieldKey\":\"lineamount\"}]");
		// The dialog hands the choice to its parent and closes; the re-rendered columns reach the
		// parent through the dialog's sendDynamicFormAction.
		dialog.returnDataToParent(chosen);
		dialog.close();
		List<Map<String, Object>> columns = columns(sentToParent(dialog));
		// rk and seq stay ahead of the chosen order.
		assertEquals(Arrays.asList("rk", "seq", "price", "material", "qty", "lineamount"), dataIndexes(columns).subList(0, 6));
		// At index 4, qty is hidden with vi 0; at index 3, material is fixed; at index 2, price
		// carries 120 in w.
		assertEquals(0, columns.get(4).get("vi"));
		assertEquals(true, columns.get(3).get("isFixed"));
		assertTrue(columns.get(2).get("w").toString().contains("120"), columns.get(2).toString());

		// A freshly opened bill renders the same order, so the choice was saved and not only sent.
		assertEquals(dataIndexes(columns), dataIndexes(columns(open().getActionResult())));

		((EntryGrid) view.getControl("entryentity")).listFieldsControl(new ArrayList<>());
		dialog = (FormView) view.getView((String) Views.action(view, "showForm").get("pageId"));
		// A reset returns the resetGridConfig parameter the dialog was given.
		chosen.put("action", "reset");
		chosen.put("resetGridConfig", dialog.getFormShowParameter().getCustomParam("resetGridConfig"));
		dialog.returnDataToParent(chosen);
		dialog.close();
		// After the reset the metadata order comes back and no saved setup remains.
		assertEquals(Arrays.asList("rk", "seq", "material", "qty", "lineamount", "price"),
				dataIndexes(columns(sentToParent(dialog))).subList(0, 6));
		assertTrue(new GridConfigDAO().getGridConfig("demo_bill", "entryentity").isEmpty());
	}

	@Test
	void disablingSendsTheMetadataColumnsAndFreezingTakesTheColumnsBefore() {
		// Consumes the opening actions, so the next result holds only what disabling sends.
		view.getActionResult();
		GridConfigRenderUtils.disableGridConfig(view, "entryentity");
		List<Object> actions = view.getActionResult();
		List<Map<String, Object>> columns = columns(actions);
		assertEquals(Arrays.asList("rk", "seq", "material", "qty", "lineamount", "price"), dataIndexes(columns));
		// With the setup off, material carries no isFixed flag.
		assertFalse(columns.get(2).containsKey("isFixed"));

		// An entry key the form does not have gives an empty result.
		assertTrue(GridConfigRenderUtils.getFieldApInfo(view, "demo_bill", "noentry").isEmpty());

		List<Map<String, String>> freezeList = new ArrayList<>();
		freezeList.add(freeze("material", "false"));
		freezeList.add(freeze("qty", "true"));
		// Freezing qty fixes qty and material before it, but not rk and seq, while the false entry
		// for material adds nothing. Over rk, seq, material, qty, lineamount, price this gives
		// null, null, true, true, null, null.
		GridConfigRenderUtils.setListColumnFixed(columns, freezeList);
		assertEquals(Arrays.asList(null, null, true, true, null, null), Arrays.asList(columns.stream()
				.map(c -> c.get("isFixed")).toArray()));
	}

	@Test
	void theUsersGridOptionSaysHowTheGridSums() {
		// The option is stored under a key built from the current user id, the form, grid and the
		// entry key.
		String key = "user/" + RequestContext.get().getCurrUserId() + "/demo_bill/grid/entryentity";
		// The stored option turns cell sums off.
		DB.update(DBRoute.base, "INSERT INTO t_bas_parameter (fkey, fparamformid, fdata) VALUES (?, ?, ?)",
				new Object[] { key, "bos_gridoptiontpl", "{\"iscellsum\":false}" });
		try {
			// There must be exactly one createGridColumns for the entry grid, and it must carry
			// isCellSum false.
			assertEquals(Arrays.asList(false), config(open().getActionResult(), "isCellSum"));
		} finally {
			// The stored row is removed in finally, so it is gone even when the assertion fails.
			DB.update(DBRoute.base, "DELETE FROM t_bas_parameter WHERE fkey = ?", new Object[] { key });
		}
	}

	private static FormView open() {
		// Opens bill 1 by form id and primary key rather than a new bill.
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("pkId", "1");
		return Views.open(open);
	}

	/**
	 * One entry of a freeze list; the frozen flag is the string true or false.
	 */
	private static Map<String, String> freeze(String key, String frozen) {
		Map<String, String> freeze = new HashMap<>();
		freeze.put("freezelistkey", key);
		freeze.put("isfreeze", frozen);
		return freeze;
	}

	/** The actions a closed dialog passed on for its parent. */
	@SuppressWarnings("unchecked")
	private static List<Object> sentToParent(FormView dialog) {
		// The closed dialog's sendDynamicFormAction holds, under actions, the actions that
		// re-render the parent.
		return (List<Object>) Views.action(dialog, "sendDynamicFormAction").get("actions");
	}

	/** The values of the key in every createGridColumns of the entry grid. */
	@SuppressWarnings("unchecked")
	private static List<Object> config(List<Object> actions, String key) {
		List<Object> values = new ArrayList<>();
		for (Object action : actions) {
			Map<String, Object> a = (Map<String, Object>) action;
			// Only InvokeControlMethod actions are considered; the call is the first element of p,
			// and its first argument holds the grid settings.
			if ("InvokeControlMethod".equals(a.get("a"))) {
				Map<String, Object> call = (Map<String, Object>) ((List<Object>) a.get("p")).get(0);
				if ("entryentity".equals(call.get("key")) && "createGridColumns".equals(call.get("methodname"))) {
					values.add(((Map<String, Object>) ((List<Object>) call.get("args")).get(0)).get(key));
				}
			}
		}
		return values;
	}

	/** The columns of the last createGridColumns of the entry grid that carried columns. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> columns(List<Object> actions) {
		// Stays null when no call carried columns.
		List<Map<String, Object>> columns = null;
		for (Object sent : config(actions, "columns")) {
			// A call whose columns are null does not overwrite a list found earlier, so the last
			// non-null list wins.
			columns = sent != null ? (List<Map<String, Object>>) sent : columns;
		}
		return columns;
	}

	private static List<Object> dataIndexes(List<Map<String, Object>> columns) {
		List<Object> keys = new ArrayList<>();
		// Keeps the dataIndex of each column in order.
		columns.forEach(c -> keys.add(c.get("dataIndex")));
		return keys;
	}

	private static List<String> keys(List<GridConfigurationRow> rows) {
		List<String> keys = new ArrayList<>();
		rows.forEach(r -> keys.add(r.getFieldKey()));
		return keys;
	}
}
