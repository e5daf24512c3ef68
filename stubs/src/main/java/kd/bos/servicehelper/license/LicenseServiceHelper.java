// Stand-in for the Kingdee Cosmic platform: licence service: the mode type is a setting, every licence request is refused.
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /** The system property kd.license.modetype (default 0). */
    public static int getModeType() {
        return Integer.getInteger("kd.license.modetype", 0);
    }

    /** Whether a licence of this kind (a robot type or an app code) is granted: never, the stand-in always refuses. */
    public static boolean checkLicense(String licenseItem) {
        return false;
    }
}
