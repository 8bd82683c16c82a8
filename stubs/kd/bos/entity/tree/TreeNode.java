// Stand-in for the host platform: a node of a tree (as a field picker shows it), with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

	private String id;
	private String text;
	private List<TreeNode> children;
	private boolean isOpened;

	public TreeNode() {
	}

	public TreeNode(String id, String text) {
		this.id = id;
		this.text = text;
	}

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

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	/** Removes the child nodes of this id, at any depth. */
	public void deleteChildNode(String childId) {
		if (children != null) {
			children.removeIf(child -> childId.equals(child.getId()));
			children.forEach(child -> child.deleteChildNode(childId));
		}
	}

	/** This node or the first node below it with the id, or null. */
	public TreeNode getTreeNode(String nodeId) {
		if (nodeId.equals(id)) {
			return this;
		}
		for (TreeNode child : children == null ? new ArrayList<TreeNode>() : children) {
			TreeNode found = child.getTreeNode(nodeId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
