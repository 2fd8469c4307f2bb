package kd.bos.form.control.events;

/**
 * Hears a tree grid ask for the children of a node, to load them.
 */
public interface TreeNodeQueryListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void queryTreeNodeChildren(TreeNodeEvent evt);
}
