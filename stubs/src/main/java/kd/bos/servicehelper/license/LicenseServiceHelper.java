// Stand-in for the Kingdee Cosmic platform: licence service; only the mode type, a setting.
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /** The system property kd.license.modetype (default 0). */
    public static int getModeType() {
        return Integer.getInteger("kd.license.modetype", 0);
    }
}
