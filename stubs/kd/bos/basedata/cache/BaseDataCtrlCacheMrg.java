// Stand-in for the host platform: the cache of base-data control results by type and key. The stand-in caches
// nothing, so clearing a key only shows as a host line (the user sees nothing).
package kd.bos.basedata.cache;

import kd.bos.host.FormRunner;

public class BaseDataCtrlCacheMrg {

	public static String getType4BaseDataFilter() {
		return "basedatafilter";
	}

	public static void clearCache(String type, String key) {
		FormRunner.current().log("cache " + type + " cleared: " + key);
	}
}
