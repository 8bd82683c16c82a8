// Stand-in for the host platform: the text of an exception.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	private ExceptionUtils() {
	}

	/** The exception with its stack trace, as printed. */
	public static String getExceptionStackTraceMessage(Throwable e) {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
