// Stand-in for the host platform: the inline size of a form to show (the stand-in shows no size).
package kd.bos.form;

public class StyleCss {

	public void setWidth(String width) {
	}

	public void setHeight(String height) {
	}
}
