/*
 * Supplies the comma-separated field list for selecting ysq_app_center rows.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 应用中心常量（实体 ysq_app_center）
 */
public class YsqAppCenterConstant {

    /**
     * 查询字段：ysq_app_center 的全部字段
     * @return 逗号分隔的字段列表
     */
    public static String selAllFileds() {
        // The pieces are joined with no separator, so each piece but the last ends in a comma and
        // the result has no spaces or trailing comma; a new column needs its own comma.
        return "id,name,createorg,modifier,ysq_proc_code,ysq_app_name,ysq_dev_com_code,ysq_dev_com_name,"
                + "ysq_launch_date,ysq_update_date,ysq_last_version,ysq_app_price,ysq_app_open_source,"
                + "ysq_app_special,ysq_app_explain,ysq_app_label,ysq_app_involve_sys,ysq_app_use_helper,"
                + "ysq_app_use_helper_tag,ysq_app_product_type,ysq_app_permit_code,ysq_app_reserve,"
                + "ysq_app_group_number,ysq_rpa_app_center_ver";
    }
}
