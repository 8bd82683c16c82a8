// Stand-in for the host platform: a multi-language text field, kept in the level's _l table (one row a language).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {

	public MuliLangTextProp(String name, String type) {
		super(name, type);
	}

	/** Also stored in the level's own table, in the column of its alias. */
	public boolean isGL() {
		return true;
	}
}
