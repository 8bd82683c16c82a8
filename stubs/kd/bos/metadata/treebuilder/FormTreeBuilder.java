// Stand-in for the host platform: the field tree of an entity: the entity, under it a node per level ("billhead"
// for the header, each entry and sub-entry by its key), under each the fields of that level by key and caption.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

	public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, EntityFieldTreeBuildOption option) {
		TreeNode root = new TreeNode(entityType.getName(), caption(entityType.getDisplayName(), entityType.getName()));
		addLevel(root, "billhead", caption(entityType.getDisplayName(), entityType.getName()), entityType);
		return root;
	}

	private static void addLevel(TreeNode root, String id, String text, DynamicObjectType type) {
		TreeNode level = new TreeNode(id, text);
		root.addChild(level);
		level.setChildren(new java.util.ArrayList<>());
		for (DynamicProperty property : type.getProperties()) {
			if (property instanceof EntryProp) {
				DynamicObjectType rowType = ((EntryProp) property)._collectionItemPropertyType;
				addLevel(root, property.getName(), caption(property.getDisplayName(), property.getName()), rowType);
			} else if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
				level.addChild(new TreeNode(property.getName(), caption(property.getDisplayName(), property.getName())));
			}
		}
	}

	private static String caption(Object displayName, String key) {
		return displayName == null ? key : displayName.toString();
	}
}
