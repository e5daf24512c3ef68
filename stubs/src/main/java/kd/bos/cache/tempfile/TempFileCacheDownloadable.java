// Stand-in for the Kingdee Cosmic platform: the temp-file cache that keeps uploaded bytes and hands them back by (configKey, id).
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.id.ID;
import kd.bos.stub.Store;

public class TempFileCacheDownloadable {
    /** The config key every temp url here carries. */
    private static final String CONFIG_KEY = "redis.serversForCache";

    /** The bytes kept under (configKey, id), or null. */
    public Content get(String configKey, String id) {
        byte[] bytes = Store.TEMP_FILES.get(configKey + "|" + id);
        return bytes == null ? null : new Content(bytes);
    }

    /** Host: keeps the bytes as an uploaded temp file and returns its url, {@code http://127.0.0.1/ierp/tempfile/download.do?configKey=...&id=...}. */
    public String put(byte[] bytes) {
        String id = "tempfile-" + ID.genLongId();
        Store.TEMP_FILES.put(CONFIG_KEY + "|" + id, bytes.clone());
        return "http://127.0.0.1/ierp/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    public static class Content {
        private final byte[] bytes;

        Content(byte[] bytes) {
            this.bytes = bytes;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }
}
