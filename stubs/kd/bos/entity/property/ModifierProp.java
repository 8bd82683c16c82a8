// Stand-in for the host platform: the user who last modified a record.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {

	public ModifierProp(String name, String type) {
		super(name, type);
	}
}
