package ysq.rpac.rpamc.common.constant;

/**
 * 资产（变量）常量（实体 ysq_rpa_asset）
 */
public class YsqAssetConstant {

    /**
     * 文本变量值的最大长度（字符）
     */
    public static final int LIMIT_TEXT_SIZE = 4096;
}
