// Stand-in for the host platform: an item of a transfer control.
package kd.bos.form.transfer;

public class TransferNode {

	private final String id;
	private final String text;

	public TransferNode(String id, String text, boolean disabled) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
