// Stand-in for the host platform: a log; lines go to standard error.
package kd.bos.logging;

public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String message) {
		System.err.println("INFO " + name + ": " + message);
	}

	public void error(String message) {
		System.err.println("ERROR " + name + ": " + message);
	}
}
