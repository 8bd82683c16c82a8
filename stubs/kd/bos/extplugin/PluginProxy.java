// Stand-in for the host platform: runs an extension point; no extension is registered for any point here, so its
// default implementation alone runs.
package kd.bos.extplugin;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

	private final T defaultImpl;

	private PluginProxy(T defaultImpl) {
		this.defaultImpl = defaultImpl;
	}

	/** The proxy of the extension point (filter unused: there are no extensions to choose from). */
	public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
		return new PluginProxy<>(defaultImpl);
	}

	/** Calls the function on the default implementation; its result, the only one. */
	public <R> List<R> callAfter(Function<T, R> function) {
		return Collections.singletonList(function.apply(defaultImpl));
	}
}
