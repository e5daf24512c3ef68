/*
 * Holds the reply to a robot heartbeat: an action of run or nothing, and the claimed job, which is
 * set only when the action is run.
 */
package ysq.rpac.rpamc.common.model.rpai;

import ysq.rpac.rpamc.common.model.RpaJobVO;

/**
 * 机器人心跳的应答：动作（run 运行任务，nothing 无事可做）及下发的任务
 */
public class BaseRapiResultVO {
    /** 动作 */
    private String action;
    /** 下发的任务，动作为 run 时有值 */
    private RpaJobVO job;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public RpaJobVO getJob() {
        return job;
    }

    public void setJob(RpaJobVO job) {
        this.job = job;
    }
}
