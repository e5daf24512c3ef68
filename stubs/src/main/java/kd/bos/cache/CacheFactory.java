// Stand-in for the Kingdee Cosmic platform: the caches; only the temp-file cache.
package kd.bos.cache;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCacheDownloadable TEMP_FILE_CACHE = new TempFileCacheDownloadable();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCacheDownloadable getTempFileCache() {
        return TEMP_FILE_CACHE;
    }
}
