// Stand-in for the host platform: the object-relational layer; here it hands out fresh ids from the store.
package kd.bos.orm;

import kd.bos.host.Store;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/** n ids no record of the store has or will be given. */
	public long[] genLongIds(String entityName, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = Store.current().genLongId();
		}
		return ids;
	}
}
