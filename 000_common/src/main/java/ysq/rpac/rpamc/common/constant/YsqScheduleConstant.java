/*
 * Supplies the comma-separated select-field list for ysq_process_schedule, covering timing, the
 * process run, robot choice, priority, retries and timeouts.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 调度计划常量（实体 ysq_process_schedule）
 */
public class YsqScheduleConstant {

    /**
     * 查询字段：ysq_process_schedule 的全部字段
     * @return 逗号分隔的字段列表
     */
    public static String selAllFileds() {
        // Each piece but the last ends in a comma so the joins stay valid; ysq_exec_robots_no_sel
        // is the column whose values RobotRangeEnums lists.
        return "id,ysq_sch_name,ysq_sch_type,ysq_status,billstatus,ysq_proc_fid,ysq_proc_code,"
                + "ysq_proc_name,ysq_proc_ver,ysq_studio_ver,ysq_kd_jobid,ysq_kd_planid,ysq_schedule_mode,"
                + "ysq_schedule_command,ysq_schedule_time,ysq_schedule_expre,ysq_sch_expre_desc,"
                + "ysq_start_time,ysq_end_time,ysq_next_exe_time,ysq_sch_param,ysq_sch_param_tag,"
                + "ysq_exec_robots_no_sel,ysq_exec_robots_no,ysq_exec_robots_no_tag,ysq_exec_robots_names,"
                + "ysq_exec_robots_names_tag,ysq_exec_robots_alias,ysq_robots_sel,ysq_priority,ysq_script,"
                + "ysq_start_reissue,ysq_sch_job_nums,ysq_fail_try_times,ysq_auto_stop_time,"
                + "ysq_pending_timeout,ysq_running_timeout,ysq_hand_do_min,org,creator";
    }
}
