/*
 * Defines the three ysq_data_status codes a robot can have; getCode returns the lowercase text
 * that is stored in the column.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 机器人数据状态，对应 ysq_rpa_agent.ysq_data_status
 */
public enum RoborDataStatusEnums {
    /** 空闲：可以领取任务 */
    FREE("free"),
    /** 运行中 */
    RUNNING("running"),
    /** 离线：机器人已退出 */
    OFFLINE("offline");

    private final String code;

    RoborDataStatusEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
