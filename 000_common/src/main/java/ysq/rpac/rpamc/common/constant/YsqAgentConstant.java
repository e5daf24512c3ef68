/*
 * Supplies the comma-separated field list used to select every listed ysq_rpa_agent column in one
 * query.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 机器人常量（实体 ysq_rpa_agent）
 */
public class YsqAgentConstant {

    /**
     * 查询字段：ysq_rpa_agent 的全部字段
     * @return 逗号分隔的字段列表
     */
    public static String selAllFileds() {
        return "id,ysq_agent_no,ysq_agent_alias,ysq_agent_dcode,ysq_agent_type,ysq_comm_token,"
                + "ysq_access_token,ysq_rpa_user_name,ysq_status,ysq_win_status,ysq_data_status,org,creator";
    }
}
