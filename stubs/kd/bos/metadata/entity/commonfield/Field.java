// Stand-in for the host platform: the design of a field.
package kd.bos.metadata.entity.commonfield;

public class Field {

	private String id;
	private String key;

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
