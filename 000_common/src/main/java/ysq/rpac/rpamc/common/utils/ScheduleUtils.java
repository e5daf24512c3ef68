/*
 * Keeps an in-process map from generated job ids to generated plan ids. Adding creates both ids,
 * deleting removes a pair only when both ids match, and lookup goes by job id alone.
 */
package ysq.rpac.rpamc.common.utils;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;

/**
 * 调度作业与调度计划的登记。平台的调度器属于宿主，这里在进程内登记调度计划对应的作业与计划
 * （作业id -> 计划id），供调度启动检查（ProcessServiceHelper.checkProcExistAndStartSchedule）使用
 */
public class ScheduleUtils {

    private static final Map<Long, Long> JOBS = new ConcurrentHashMap<>();

    /**
     * 登记调度作业及其计划
     * @return {作业id, 计划id}，均为数字文本
     */
    public static String[] addTaskJob(Long schId, Date start, Date end, String cron, String schName) {
        // The schedule id, dates, cron and name are not stored; only the two fresh ids are.
        long jobId = ID.genLongId();
        long planId = ID.genLongId();
        JOBS.put(jobId, planId);
        return new String[]{String.valueOf(jobId), String.valueOf(planId)};
    }

    /**
     * 删除调度作业及其计划
     * @return true 已删除
     */
    public static boolean delTaskJob(String jobId, String planId) {
        // Non-numeric or null text throws NumberFormatException. A job id paired with a different
        // plan id stays registered and false is returned.
        return JOBS.remove(Long.valueOf(jobId), Long.valueOf(planId));
    }

    /**
     * 作业是否已登记
     * @param jobId 作业id
     * @return true 已登记
     */
    public static boolean hasTaskJob(long jobId) {
        return JOBS.containsKey(jobId);
    }
}
