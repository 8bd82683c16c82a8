// Stand-in for the host platform: runs an extension point on its default implementation and the extensions registered for it.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

	private final List<T> plugins = new ArrayList<>();

	private PluginProxy(T defaultImpl) {
		plugins.add(defaultImpl);
	}

	/** No extension is registered for any point here, so the default implementation alone runs (filter unused). */
	public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
		return new PluginProxy<>(defaultImpl);
	}

	/** Calls the function on the default implementation, then on each extension; their results in that order. */
	public <R> List<R> callAfter(Function<T, R> function) {
		List<R> results = new ArrayList<>();
		plugins.forEach(plugin -> results.add(function.apply(plugin)));
		return Collections.unmodifiableList(results);
	}
}
