package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.operatecol.OperationColItem;

/**
 * A grid column of operation links, shown by the client as one column. Its items come from the
 * metadata; each row binds its own copies of them.
 */
public class OperationColumn extends Container {
	private List<OperationColItem> operationColItems = new ArrayList<>();

	/**
	 * Returns the live list, not a copy.
	 */
	public List<OperationColItem> getOperationColItems() {
		return operationColItems;
	}

	/**
	 * A row's cell value: its shown items, each with its operation key ("opk"), caption ("n") and
	 * lock flag ("l").
	 */
	public List<Map<String, Object>> getBindingOperationColItems(List<OperationColItem> items) {
		// Sized for all items; hidden ones are skipped, so the cell may be shorter or empty.
		List<Map<String, Object>> cell = new ArrayList<>(items.size());
		for (OperationColItem item : items) {
			if (!item.isVisible()) {
				continue;
			}
			// Each item gets a fresh map, so no two rows share an entry.
			Map<String, Object> map = new HashMap<>(3);
			map.put("opk", item.getOperationKey());
			map.put("n", item.getOperationName());
			map.put("l", item.isLocked());
			cell.add(map);
		}
		return cell;
	}
}
