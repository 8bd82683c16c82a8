// Stand-in for the host platform: the options of a field tree built for a target property (the tree holds every
// field; the caller keeps those that fit the target).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption extends EntityFieldTreeBuildOption {

	public PropTreeBuildOption(Object sourceProperty, IDataEntityProperty targetProperty) {
	}
}
