/*
 * Holds the one ysq_win_status code defined here; getCode returns the stored text that is written
 * to or compared with the column.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 机器人启动（绑定）状态，对应 ysq_rpa_agent.ysq_win_status
 */
public enum HkWinStatusEnums {
    /** 未绑定：机器人刚注册，尚未绑定启动 */
    UNBIND("unbind");

    private final String code;

    HkWinStatusEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
