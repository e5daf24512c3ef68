package ysq.rpac.rpamc.common.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.CronExpression;

/**
 * Cron 触发时间工具（Quartz 的 CronExpression 解析）
 */
public class TriggerTimeUtils {

    /**
     * 校验 Cron 表达式
     * @param cron 表达式
     * @return true 合法
     */
    public static boolean checkCronStr(String cron) {
        return cron != null && CronExpression.isValidExpression(cron);
    }

    /**
     * 取某时刻之后的若干次触发时间
     * @param cron 表达式
     * @param count 次数
     * @param from 起始时刻，为 null 时取当前时间
     * @return 触发时间，表达式不合法或不再触发时少于 count 个
     */
    public static List<Date> findNextTimes(String cron, int count, Date from) {
        List<Date> times = new ArrayList<>();
        if (!checkCronStr(cron)) {
            return times;
        }
        try {
            CronExpression expression = new CronExpression(cron);
            Date next = from == null ? new Date() : from;
            while (times.size() < count && (next = expression.getNextValidTimeAfter(next)) != null) {
                times.add(next);
            }
        } catch (ParseException e) {
            // 已校验过，不会发生
        }
        return times;
    }
}
