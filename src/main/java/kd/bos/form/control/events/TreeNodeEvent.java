package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised by a tree grid when the children of a node are asked for: the node's id and its row key.
 */
public class TreeNodeEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields stay null until set, since the constructor takes only the source.
	 */
	private Object nodeId;
	private Object rowKey;

	public TreeNodeEvent(Object source) {
		super(source);
	}

	public Object getNodeId() {
		return nodeId;
	}

	public void setNodeId(Object nodeId) {
		this.nodeId = nodeId;
	}

	public Object getRowKey() {
		return rowKey;
	}

	public void setRowKey(Object rowKey) {
		this.rowKey = rowKey;
	}
}
