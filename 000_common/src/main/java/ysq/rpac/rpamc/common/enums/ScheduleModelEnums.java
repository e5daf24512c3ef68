package ysq.rpac.rpamc.common.enums;

/**
 * 调度模式，对应 ysq_schedule_mode 下拉的取值
 */
public enum ScheduleModelEnums {
    /** 自定义 Cron 表达式 */
    CRON("cron"),
    /** 定时（不由调度编辑界面生成） */
    TIME("time"),
    /** 每隔 N 分钟 */
    MIN("min"),
    /** 每隔 N 小时的第 M 分钟 */
    HOUR("hour"),
    /** 每天 HH:mm */
    DAY("day"),
    /** 每周指定几天的 HH:mm */
    WEEK("week"),
    /** 指定月份的指定日期 HH:mm */
    MONTH("month");

    private final String code;

    ScheduleModelEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
