/*
 * Supplies the comma-separated select-field list for ysq_rpa_process_ver.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 流程版本常量（实体 ysq_rpa_process_ver）
 */
public class YsqProcessVerConstant {

    /**
     * 查询字段：ysq_rpa_process_ver 的全部字段
     * @return 逗号分隔的字段列表
     */
    public static String selAllFileds() {
        // The first piece ends in a comma so the join with the second gives no gap.
        return "id,ysq_proc_fid,ysq_proc_code,ysq_proc_ver,ysq_proc_file,ysq_publish_time,ysq_pro_change,"
                + "ysq_main_py_md5,creator";
    }
}
