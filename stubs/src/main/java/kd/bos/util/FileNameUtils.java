// Stand-in for the Kingdee Cosmic platform: file-service paths of attachments.
package kd.bos.util;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    /** {@code tenantId/accountId/pk/name}. */
    public static String getAttachmentFileName(String tenantId, String accountId, String pk, String name) {
        return tenantId + "/" + accountId + "/" + pk + "/" + name;
    }
}
