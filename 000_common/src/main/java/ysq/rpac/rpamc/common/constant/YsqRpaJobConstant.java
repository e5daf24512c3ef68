/*
 * Supplies the comma-separated select-field list for ysq_rpa_job.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 任务常量（实体 ysq_rpa_job）
 */
public class YsqRpaJobConstant {

    /**
     * 查询字段：ysq_rpa_job 的全部字段
     * @return 逗号分隔的字段列表
     */
    public static String selAllFileds() {
        // Most names match the keys RpaJobVO.buildDynamicObject sets, but this list also reads the
        // plain ysq_sch_param, ysq_exec_robots_no and ysq_exec_robots_names columns next to their
        // _tag forms, plus ysq_agent_no and ysq_run_time_sec, which that method never writes.
        return "id,ysq_job_no,ysq_status,ysq_job_time,ysq_job_order,ysq_priority,ysq_com_job_type,"
                + "ysq_produce_type,ysq_job_type,ysq_sch_type,ysq_sch_fid,ysq_sch_name,ysq_schedule_time,"
                + "ysq_work_status,ysq_proc_fid,ysq_proc_code,ysq_proc_name,ysq_proc_file,ysq_proc_ver,"
                + "ysq_proc_ver_desc,ysq_publish_time,ysq_studio_ver,ysq_dev_user_fid,ysq_dev_user_alias,"
                + "ysq_sch_param,ysq_sch_param_tag,ysq_exec_robots_no,ysq_exec_robots_no_tag,"
                + "ysq_exec_robots_names,ysq_exec_robots_names_tag,ysq_exec_robots_alias,ysq_agent_no,"
                + "ysq_pending_timeout,ysq_running_timeout,ysq_hand_do_min,ysq_auto_stop_time,"
                + "ysq_fail_try_times,ysq_run_times,ysq_run_time_sec,org";
    }
}
