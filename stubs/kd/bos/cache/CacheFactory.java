// Stand-in for the host platform: the caches; here only the temp-file cache.
package kd.bos.cache;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();
	private final TempFileCache tempFileCache = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
