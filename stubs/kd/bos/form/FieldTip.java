// Stand-in for the host platform: a tip shown at a field (an empty tip clears the field's tip).
package kd.bos.form;

public class FieldTip {

	public enum FieldTipsLevel {
		Info, Warning, Error
	}

	public enum FieldTipsTypes {
		others
	}

	private final FieldTipsLevel level;
	private final String fieldKey;
	private final String tip;

	public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
		this.level = level;
		this.fieldKey = fieldKey;
		this.tip = tip;
	}

	public FieldTipsLevel getLevel() {
		return level;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getTip() {
		return tip;
	}
}
