// Stand-in for the host platform: the caret of a formula text field, kept per form view. Unplaced, or beyond the
// text, it stands at the end of the text; the runner's `caret` command places it as a user's click would.
package kd.bos.designer.botp;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

	private static final Map<IFormView, Map<String, Integer>> CARETS = new WeakHashMap<>();

	public static int getCursorIndex(IFormView view, String buttonKey, String fieldKey) {
		Object value = view.getModel().getValue(fieldKey);
		int length = value == null ? 0 : value.toString().length();
		Integer caret = CARETS.computeIfAbsent(view, v -> new HashMap<>()).get(fieldKey);
		return caret == null || caret > length ? length : caret;
	}

	public static void setCursorIndex(IFormView view, String fieldKey, int index) {
		CARETS.computeIfAbsent(view, v -> new HashMap<>()).put(fieldKey, index);
	}
}
