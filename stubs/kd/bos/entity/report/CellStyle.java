// Stand-in for the host platform: the style of one cell of a grid (row, field, font colour).
package kd.bos.entity.report;

public class CellStyle {

	private String foreColor;
	private String fieldKey;
	private int row;
	private String styles;

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	/** Makes the style text the client applies from the parts set. */
	public void setStyles() {
		styles = foreColor == null ? "" : "color:" + foreColor;
	}

	public String getStyles() {
		return styles;
	}
}
