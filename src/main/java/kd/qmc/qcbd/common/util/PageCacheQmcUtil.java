/*
 * Removes page cache entries whose key contains a fragment.
 */
package kd.qmc.qcbd.common.util;

import java.util.ArrayList;

import kd.bos.form.IPageCache;

/**
 * 页面缓存的处理
 */
public class PageCacheQmcUtil {

    /**
     * 删除键中含有该片段的页面缓存
     */
    public static void clearPageCacheContainKey(IPageCache pageCache, String fragment) {
        // The keys are copied first, so removing entries does not touch the set being iterated.
        for (String key : new ArrayList<>(pageCache.getAll().keySet())) {
            if (key.contains(fragment)) {
                pageCache.remove(key);
            }
        }
    }
}
