// Stand-in for the host platform: resource strings; the default (Chinese) text is the text shown.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
