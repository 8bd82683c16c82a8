// Stand-in for the host platform: the open style of a form to show.
package kd.bos.form;

public class OpenStyle {

	private ShowType showType;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	/** The stand-in shows no styles. */
	public void setInlineStyleCss(StyleCss inlineStyleCss) {
	}
}
