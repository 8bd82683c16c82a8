// Stand-in for the host platform: the options of a field tree built for a target property.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption extends EntityFieldTreeBuildOption {

	private final IDataEntityProperty targetProperty;

	public PropTreeBuildOption(Object sourceProperty, IDataEntityProperty targetProperty) {
		this.targetProperty = targetProperty;
	}

	public IDataEntityProperty getTargetProperty() {
		return targetProperty;
	}
}
