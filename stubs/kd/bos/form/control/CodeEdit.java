// Stand-in for the host platform: a code editor; the text set is shown to the user.
package kd.bos.form.control;

import kd.bos.host.FormView;

public class CodeEdit extends Control {

	public void setText(String text) {
		((FormView) getView()).print(getKey() + ":\n" + text);
	}
}
