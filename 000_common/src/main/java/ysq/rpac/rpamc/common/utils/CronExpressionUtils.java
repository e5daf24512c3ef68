/*
 * Converts the schedule form's fields into a normalized command and time pair, and turns that pair
 * into a Quartz cron expression with a Chinese description. buildCommands checks ranges and
 * formats through toInt, toHourMin and toList, and returns null on any bad field.
 * getCronExpression expects that format, builds the expression for each mode and keeps it only if
 * Quartz CronExpression accepts it. Both return null for an unknown mode.
 */
package ysq.rpac.rpamc.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;

import ysq.rpac.rpamc.common.enums.ScheduleModelEnums;

/**
 * 调度模式与 Cron 表达式的转换。
 * 各模式的"命令"与"时间"：
 * 分钟 MIN：命令为间隔分钟数（1~59），时间为空；
 * 小时 HOUR：命令为间隔小时数（1~23），时间为第几分钟（0~59）；
 * 天 DAY：命令为 *，时间为 HH:mm；
 * 周 WEEK：命令为星期（1~7，1 为周一，逗号分隔），时间为 HH:mm；
 * 月 MONTH：命令为 "日 月"（日 1~31、月 1~12，各自逗号分隔，中间一个空格），
 * 时间为 HH:mm；
 * 自定义 CRON：命令为 Cron 表达式，时间为空。
 */
public class CronExpressionUtils {

    /**
     * Indexed by day minus one, so 1 maps to MON and 一, and 7 maps to SUN and 日.
     */
    private static final String[] WEEK_CRON = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
    private static final String[] WEEK_NAME = {"一", "二", "三", "四", "五", "六", "日"};

    /**
     * 由界面的调度设置生成命令与时间
     * @return {命令, 时间}，设置不合法时为 null
     */
    public static String[] buildCommands(String schModel, String cronExpr, String minSplit, String hourSplit,
                                         String schTime, String week, String monthSelMonth, String monthSelDay) {
        // A custom expression is only trimmed here; getCronExpression checks whether it is valid.
        if (ScheduleModelEnums.CRON.getCode().equals(schModel)) {
            return StringUtils.isBlank(cronExpr) ? null : new String[]{cronExpr.trim(), ""};
        }
        if (ScheduleModelEnums.MIN.getCode().equals(schModel)) {
            // Example: minSplit "15" gives {"15", ""}; "0" or "60" gives null.
            Integer min = toInt(minSplit, 1, 59);
            return min == null ? null : new String[]{min.toString(), ""};
        }
        if (ScheduleModelEnums.HOUR.getCode().equals(schModel)) {
            Integer hour = toInt(hourSplit, 1, 23);
            // The hour mode takes its minute from minSplit, in 0 to 59, and uses it as the time
            // part. Example: hourSplit "2" with minSplit "30" gives {"2", "30"}.
            Integer min = toInt(minSplit, 0, 59);
            return hour == null || min == null ? null : new String[]{hour.toString(), min.toString()};
        }
        // Every remaining mode needs a valid HH:mm time. A bad time gives null before the mode is
        // checked; an unknown mode with a good time reaches the final null.
        String time = toHourMin(schTime);
        if (time == null) {
            return null;
        }
        if (ScheduleModelEnums.DAY.getCode().equals(schModel)) {
            return new String[]{"*", time};
        }
        if (ScheduleModelEnums.WEEK.getCode().equals(schModel)) {
            String days = toList(week, 1, 7);
            return days == null ? null : new String[]{days, time};
        }
        if (ScheduleModelEnums.MONTH.getCode().equals(schModel)) {
            String days = toList(monthSelDay, 1, 31);
            String months = toList(monthSelMonth, 1, 12);
            // Days come first, then one space, then months: days "1,15" and months "3" give "1,15
            // 3".
            return days == null || months == null ? null : new String[]{days + " " + months, time};
        }
        return null;
    }

    /**
     * 由命令与时间生成 Cron 表达式及其描述
     * @return {调度模式, Cron 表达式, 描述}，不合法时为 null
     */
    public static String[] getCronExpression(String schModel, String command, String time) {
        // Any number or index error from a malformed command or time is caught and turned into
        // null.
        try {
            String cron;
            String desc;
            if (ScheduleModelEnums.CRON.getCode().equals(schModel)) {
                cron = command;
                desc = "按表达式 " + command + " 执行";
            } else if (ScheduleModelEnums.MIN.getCode().equals(schModel)) {
                // Example: command "15" gives "0 0/15 * * * ?", every 15 minutes starting at
                // minute 0.
                cron = "0 0/" + Integer.parseInt(command) + " * * * ?";
                desc = "每" + command + "分钟执行一次";
            } else if (ScheduleModelEnums.HOUR.getCode().equals(schModel)) {
                // Example: command "2" with time "30" gives "0 30 0/2 * * ?", minute 30 of every
                // second hour.
                cron = "0 " + Integer.parseInt(time) + " 0/" + Integer.parseInt(command) + " * * ?";
                desc = "每" + command + "小时的第" + time + "分钟执行";
            } else {
                String[] hm = time.split(":");
                // Quartz puts the minute before the hour: "08:05" becomes "5 8".
                String at = Integer.parseInt(hm[1]) + " " + Integer.parseInt(hm[0]);
                if (ScheduleModelEnums.DAY.getCode().equals(schModel)) {
                    cron = "0 " + at + " * * ?";
                    desc = "每天" + time + "执行";
                } else if (ScheduleModelEnums.WEEK.getCode().equals(schModel)) {
                    List<String> crons = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    for (String day : command.split(",")) {
                        crons.add(WEEK_CRON[Integer.parseInt(day) - 1]);
                        names.add(WEEK_NAME[Integer.parseInt(day) - 1]);
                    }
                    // Day-of-month is "?" because Quartz does not allow both day fields to be set.
                    // Example: command "1,5" at "08:05" gives "0 5 8 ? * MON,FRI".
                    cron = "0 " + at + " ? * " + String.join(",", crons);
                    desc = "每周" + String.join("、", names) + " " + time + "执行";
                } else if (ScheduleModelEnums.MONTH.getCode().equals(schModel)) {
                    String[] dayMonth = command.split(" ");
                    // Example: command "1,15 3,6" at "08:05" gives "0 5 8 1,15 3,6 ?", the 1st and
                    // 15th of March and June.
                    cron = "0 " + at + " " + dayMonth[0] + " " + dayMonth[1] + " ?";
                    desc = "每年" + dayMonth[1].replace(",", "、") + "月的" + dayMonth[0].replace(",", "、")
                            + "日 " + time + "执行";
                } else {
                    return null;
                }
            }
            // An expression Quartz rejects, such as a bad custom one, yields null.
            return CronExpression.isValidExpression(cron) ? new String[]{schModel, cron, desc} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 取范围内的整数，不合法时为 null
     */
    private static Integer toInt(String text, int min, int max) {
        try {
            // Leading and trailing spaces are allowed. Null text throws inside the try and is
            // caught, so it gives null like any non-number.
            int value = Integer.parseInt(text.trim());
            return value < min || value > max ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 规范 HH:mm，不合法时为 null
     */
    private static String toHourMin(String text) {
        String[] hm = text == null ? new String[0] : text.trim().split(":");
        if (hm.length != 2) {
            return null;
        }
        Integer hour = toInt(hm[0], 0, 23);
        Integer min = toInt(hm[1], 0, 59);
        // Both parts are zero-padded: "8:5" becomes "08:05".
        return hour == null || min == null ? null : String.format("%02d:%02d", hour, min);
    }

    /**
     * 规范逗号分隔的整数列表（忽略空项），有不合法项或为空时为 null
     */
    private static String toList(String text, int min, int max) {
        List<String> values = new ArrayList<>();
        // Example: " 3,,1 " yields "3,1". Blank items are skipped, and order and duplicates are
        // kept. Null text counts as empty and gives null.
        for (String item : StringUtils.defaultString(text).split(",")) {
            if (StringUtils.isNotBlank(item)) {
                Integer value = toInt(item, min, max);
                if (value == null) {
                    return null;
                }
                values.add(value.toString());
            }
        }
        return values.isEmpty() ? null : String.join(",", values);
    }
}
