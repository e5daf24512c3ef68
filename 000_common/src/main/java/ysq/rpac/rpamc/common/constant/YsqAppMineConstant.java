package ysq.rpac.rpamc.common.constant;

/**
 * 我的应用常量（实体 ysq_app_mine）
 */
public class YsqAppMineConstant {

    /**
     * 查询字段：ysq_app_mine 的全部字段
     * @return 逗号分隔的字段列表
     */
    public static String selAllFileds() {
        return "id,ysq_proc_code,ysq_app_name,ysq_status,ysq_end_date";
    }
}
