/*
 * Carries a registered robot's id, number, type, pass token and data status. agentType has only a
 * setter and is read only through getExtendAgentNo.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 已注册的机器人（ysq_rpa_agent 的一行），按通行证缓存
 */
public class CdaAgentVO {
    /** 机器人id */
    private Long id;
    /** 机器人编号 */
    private String agentNo;
    /** 机器人类型 */
    private String agentType;
    /** 通行证 */
    private String commToken;
    /** 数据状态 */
    private String dataStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAgentNo() {
        return agentNo;
    }

    public void setAgentNo(String agentNo) {
        this.agentNo = agentNo;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    /**
     * 扩展编号：机器人类型与编号，在账套内唯一（用于心跳锁）
     */
    public String getExtendAgentNo() {
        // Joins the type and number with an underscore, e.g. type "a" and number "007" give
        // "a_007"; a type never set gives "null_007".
        return agentType + "_" + agentNo;
    }

    public String getCommToken() {
        return commToken;
    }

    public void setCommToken(String commToken) {
        this.commToken = commToken;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }
}
