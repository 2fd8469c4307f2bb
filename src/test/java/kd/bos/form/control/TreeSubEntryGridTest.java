/*
 * Drives the tree-shaped sub-entry grid of an opened stored bill through its client protocol. Each
 * test starts after focusing row 6 of the parent entry, so the grid holds that row's child nodes.
 * The tests then check the node payload sent to the client, the expand and collapse calls, and the
 * node ids the client posts back. They also check that selecting child rows is narrowed to their
 * top nodes.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.Views;
import kd.bos.mvc.form.FormView;

class TreeSubEntryGridTest {
	/**
	 * Both fields are rebuilt before each test, so no test sees another's expand state or
	 * listeners.
	 */
	private FormView view;
	private TreeSubEntryGrid tree;

	@BeforeEach
	void focusTheDeskLamp() {
		Views.login();
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("pkId", "1");
		view = Views.open(open);
		tree = (TreeSubEntryGrid) view.getControl("subentryentity");
		// Reading the result here keeps the opening's actions out of what the tests read after the
		// row change.
		view.getActionResult();
		Map<String, Object> state = new HashMap<>();
		state.put("row", 6);
		// Posting a row to the parent entry grid makes it the focused row, and the sub-entry grid
		// reloads with that row's children; the "pr" value checked below is this 6.
		view.getControl("entryentity").postBack(state);
	}

	@Test
	void showsTheNodesOfTheFocusedRowAndExpandsAndCollapsesThem() {
		Map<String, Object> data = EntryGridTest.entryData(view.getActionResult(), "subentryentity");
		assertEquals(6, data.get("pr"));
		assertEquals(Arrays.asList("Lamp head", "LED bulb", "Shade", "Base"), EntryGridTest.column(data, "component"));
		assertEquals(Arrays.asList("351", "352", "353", "354"), EntryGridTest.column(data, "id"));
		// A pid of "0" marks a top node: "LED bulb" (352) and "Shade" (353) hang under "Lamp head"
		// (351), and "Base" stands alone.
		assertEquals(Arrays.asList("0", "351", "351", "0"), EntryGridTest.column(data, "pid"));
		assertEquals(Arrays.asList(true, false, false, false), EntryGridTest.column(data, "isgroupnode"));
		assertEquals(false, data.get("isSplitPage"));

		tree.expand(0);
		assertArrayEquals(new int[] { 0 }, (int[]) EntryGridTest.call(view.getActionResult(), "expandAllNode").get(0));
		tree.collapseOne(0);
		assertArrayEquals(new int[] { 0 }, (int[]) EntryGridTest.call(view.getActionResult(), "collapseNode").get(0));
		tree.setCollapse(true);
		// Collapsing everything sends an empty index array rather than a list of rows.
		assertArrayEquals(new int[0], (int[]) EntryGridTest.call(view.getActionResult(), "collapseAllNode").get(0));

		// The grid knows no expanded nodes until the client posts their ids.
		assertNull(tree.getExpandNodes());
		tree.postExpandNodes(Arrays.asList("351"));
		assertEquals(Arrays.asList("351"), tree.getExpandNodes());

		List<String> asked = new ArrayList<>();
		tree.addCellClickListener(e -> asked.add(e.getNodeId() + "@" + e.getRowKey()));
		Map<String, Object> node = new HashMap<>();
		node.put("id", 351);
		node.put("rowkey", 0);
		// Loading a node's children raises the cell-click event with that node's id and row key,
		// so the listener records "351@0".
		tree.loadChildrenData(node);
		assertEquals(Arrays.asList("351@0"), asked);
	}

	@Test
	void selectedChildNodesAreReplacedByTheirTopNode() {
		view.getActionResult();
		// Rows 1 and 2 are children of row 0, so both become 0 and the duplicate is dropped; row 3
		// is a top node and stays, giving {0, 3}.
		int[] rows = tree.resetSelectRowIndexs(view.getModel().getEntryEntity("subentryentity"), new int[] { 1, 2, 3 });
		assertArrayEquals(new int[] { 0, 3 }, rows);
		assertArrayEquals(new int[] { 0, 3 }, tree.getSelectRows());
		view.getActionResult();

		int[] roots = { 0, 3 };
		assertArrayEquals(roots, tree.resetSelectRowIndexs(view.getModel().getEntryEntity("subentryentity"), roots));
		// When the reset leaves the rows as they were, no "selectRows" call goes to the client.
		assertFalse(view.getActionResult().toString().contains("selectRows"));
	}
}
