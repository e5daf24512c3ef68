package ysq.rpac.rpamc.common.enums;

/**
 * 资产（变量）类型，对应 ysq_rpa_asset.ysq_asset_type
 */
public enum AssetType {
    /** 文本：值明文存放在 ysq_asset_value_tag */
    TEXT("text"),
    /** 密码：值加密后存放在 ysq_asset_value_tag，读取时用 SecretUtil.desDecrypt 解密 */
    PASSWORD("password");

    private final String code;

    AssetType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
