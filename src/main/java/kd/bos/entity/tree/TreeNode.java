package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree sent to the client: id, text and children.
 */
public class TreeNode {
	private String id;
	private String text;
	/**
	 * Null until the first addChild, so a leaf has no children list at all.
	 */
	private List<TreeNode> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode node) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(node);
	}
}
