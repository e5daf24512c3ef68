/*
 * Lists the six job status codes stored in ysq_status; getCode returns the lowercase text, so
 * comparisons against the column must use that text, not the constant name.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 任务状态，对应 ysq_rpa_job.ysq_status
 */
public enum RpaJobStatusEnums {
    /** 等待运行 */
    PENDING("pending"),
    /** 运行中 */
    RUNNING("running"),
    /** 运行成功 */
    SUCCESS("success"),
    /** 运行失败 */
    FAILED("failed"),
    /** 已停止 */
    STOPPED("stopped"),
    /** 已取消 */
    CANCELLED("cancelled");

    private final String code;

    RpaJobStatusEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
