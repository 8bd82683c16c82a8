// Stand-in for the host platform: the compare operators of a QFilter, as their text.
package kd.bos.orm.query;

public final class QCP {

	public static final String equals = "=";

	private QCP() {
	}
}
