/*
 * Each constant holds the literal request-body key, read through getParamKey, used to pull a
 * robot's data status or current job number from a call.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 机器人接口请求体参数键
 */
public enum ApiParamsEnums {
    /** 机器人数据状态（空闲/运行中） */
    DATA_STATUS("dataStatus"),
    /** 机器人当前运行的任务编号 */
    JOB_NO("jobNo");

    private final String paramKey;

    ApiParamsEnums(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getParamKey() {
        return paramKey;
    }
}
