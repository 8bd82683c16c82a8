// Stand-in for the host platform: string checks the plug-ins use.
package kd.bos.util;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/** Whether the text is all digits (and not empty). */
	public static boolean isNumeric(String value) {
		return value != null && value.matches("\\d+");
	}
}
