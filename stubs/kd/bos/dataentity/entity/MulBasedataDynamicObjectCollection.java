// Stand-in for the host platform: the value of a multi-reference field, rows with fbasedataid and fbasedataid_id.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;

	public MulBasedataDynamicObjectCollection() {
		super(null, null);
	}
}
