/*
 * Supplies the comma-separated select-field list for ysq_rpa_process, with the org and creator
 * columns listed after the process fields.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 流程常量（实体 ysq_rpa_process）
 */
public class YsqProcessConstant {

    /**
     * 查询字段：ysq_rpa_process 的全部字段
     * @return 逗号分隔的字段列表
     */
    public static String selAllFileds() {
        return "id,ysq_proc_code,ysq_proc_name,ysq_proc_ver,ysq_proc_desc,ysq_proc_type,ysq_proc_file,"
                + "ysq_param,ysq_param_tag,ysq_work_status,ysq_dev_user_fid,ysq_dev_user_alias,"
                + "ysq_studio_ver,ysq_publish_time,ysq_is_assistant,ysq_is_start_up,org,creator";
    }
}
