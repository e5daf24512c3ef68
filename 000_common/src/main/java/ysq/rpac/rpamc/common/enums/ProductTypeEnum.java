/*
 * Maps a numeric license mode to a product display name.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 产品类型：许可模式（LicenseServiceHelper.getModeType()）对应的产品，
 * 应用中心的 ysq_app_product_type 存放其模式值
 */
public enum ProductTypeEnum {
    /** 云端版 */
    CLOUD(0, "云端版"),
    /** 本地部署版 */
    LOCAL(1, "本地部署版");

    private final int modeType;
    private final String name;

    ProductTypeEnum(int modeType, String name) {
        this.modeType = modeType;
        this.name = name;
    }

    /**
     * 按许可模式取产品名称
     * @param modeType 许可模式
     * @return 产品名称，未知模式返回空串
     */
    public static String getProductType(int modeType) {
        // Scans both constants in turn: getProductType(1) returns the local-deployment name, while
        // a mode such as 2 matches neither and falls through to the empty string.
        for (ProductTypeEnum type : values()) {
            if (type.modeType == modeType) {
                return type.name;
            }
        }
        return "";
    }
}
