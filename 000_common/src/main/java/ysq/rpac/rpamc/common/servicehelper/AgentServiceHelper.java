/*
 * Registers robots, finds them by communication token and hands queued jobs to idle robots on
 * heartbeat. saveAgent fills in missing fields, stores the row and caches the robot under its
 * token. checkCommonToken reads that cache before falling back to the database. robotsHeartNew
 * claims a job only for a robot reporting FREE: it polls the JobQueueProducer queue with canRun as
 * the filter, checks the stored job row, then writes the robot's resulting status to its row.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.model.rpai.BaseRapiResultVO;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * 机器人服务：注册、通行证校验、心跳领取任务
 */
public class AgentServiceHelper {

    /**
     * 保存注册的机器人：补全通行证、编号、设备编码、别名、所属组织（用户所在部门）和数据状态（空闲）
     * @param agent 机器人数据（新建或已注册的）
     * @param user 当前用户（UserServiceHelper.get 的一行）
     * @param params 请求参数：agentType、agentDcode、id
     * @return 客户端需要的信息：id、commToken、agentAlias、orgId
     */
    public static Map<String, Object> saveAgent(DynamicObject agent, Map<String, Object> user,
                                                Map<String, Object> params) {
        // A blank token gets a fresh 32-character hex string, which is a random UUID without its
        // four dashes. An existing token is kept, so a robot saved again keeps the token its
        // client already holds.
        if (StringUtils.isBlank(agent.getString("ysq_comm_token"))) {
            agent.set("ysq_comm_token", UUID.randomUUID().toString().replace("-", ""));
        }
        // 小助手、录制机器人以用户id为编号
        if (StringUtils.isBlank(agent.getString("ysq_agent_no"))) {
            // The number is filled only when blank, so saving again never changes an assigned
            // number.
            agent.set("ysq_agent_no", String.valueOf(user.get("id")));
        }
        Object dcode = params.get("agentDcode");
        // The device code is overwritten on every save when the request carries one, and left as
        // it is when it does not.
        if (dcode != null) {
            agent.set("ysq_agent_dcode", dcode.toString());
        }
        // 别名默认为设备编码，没有时为用户名
        if (StringUtils.isBlank(agent.getString("ysq_agent_alias"))) {
            // Example: agentDcode "PC-01" gives alias "PC-01"; without agentDcode the user's
            // username is used. An alias already set is kept.
            agent.set("ysq_agent_alias", String.valueOf(dcode != null ? dcode : user.get("username")));
        }
        Object org = agent.get("org");
        // An org already held as a reference object keeps its id; otherwise the current user's
        // department id is used. Either way the field is then set to the plain id.
        long orgId = org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : UserUtils.getDptId();
        agent.set("org", orgId);
        // Every save resets the robot to FREE, whatever status it had before.
        agent.set("ysq_data_status", RoborDataStatusEnums.FREE.getCode());
        // The saved object returned by SaveServiceHelper is mapped, not the input, so the VO
        // carries the stored id.
        DynamicObject saved = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{agent})[0];
        CdaAgentVO vo = toAgentVO(saved);
        // Caching under the token lets checkCommonToken find this robot without a query.
        RobotCache.getInstance().put(vo.getCommToken(), vo);
        Map<String, Object> result = new HashMap<>();
        // Both id and orgId are returned to the client as strings.
        result.put("id", String.valueOf(vo.getId()));
        result.put("commToken", vo.getCommToken());
        result.put("agentAlias", saved.getString("ysq_agent_alias"));
        result.put("orgId", String.valueOf(orgId));
        return result;
    }

    /**
     * 按通行证找机器人：先查缓存，再查 ysq_rpa_agent
     * @param commToken 通行证
     * @return 机器人，找不到时为 null
     */
    public static CdaAgentVO checkCommonToken(String commToken) {
        CdaAgentVO agent = RobotCache.getInstance().get(commToken);
        if (agent != null) {
            return agent;
        }
        DynamicObject row = QueryServiceHelper.queryOne("ysq_rpa_agent", YsqAgentConstant.selAllFileds(),
                new QFilter[]{new QFilter("ysq_comm_token", "=", commToken)});
        // An unknown token is not cached, so every lookup with it queries the table again.
        if (row == null) {
            return null;
        }
        agent = toAgentVO(row);
        RobotCache.getInstance().put(commToken, agent);
        return agent;
    }

    /**
     * 机器人心跳：记录机器人的数据状态；空闲的机器人领取队列中第一个它可执行的任务，
     * 任务与机器人都置为运行中，动作为 run；否则动作为 nothing
     * @param agent 机器人
     * @param dataStatus 数据状态
     * @param jobNo 机器人正在运行的任务编号，可为 null
     * @return 心跳应答
     */
    public static BaseRapiResultVO robotsHeartNew(CdaAgentVO agent, String dataStatus, String jobNo) {
        // Any status other than FREE skips the queue entirely, so a robot reporting itself busy is
        // never given a job.
        RpaJobVO job = RoborDataStatusEnums.FREE.getCode().equals(dataStatus) ? claimJob(agent) : null;
        BaseRapiResultVO result = new BaseRapiResultVO();
        result.setAction(job == null ? "nothing" : "run");
        result.setJob(job);
        // A claimed job makes the robot RUNNING; otherwise the reported status is stored as is.
        // This write happens on every heartbeat, after the reply is built.
        setAgentStatus(agent, job == null ? dataStatus : RoborDataStatusEnums.RUNNING.getCode());
        return result;
    }

    /**
     * 从队列领取机器人可执行的任务：任务行已不在等待状态的丢弃，继续取下一个
     */
    private static RpaJobVO claimJob(CdaAgentVO agent) {
        JobQueueProducer queue = JobQueueProducer.getInstance();
        RpaJobVO job;
        // The filter keeps only jobs this robot may run. The loop goes on until the queue yields
        // nothing acceptable.
        while ((job = queue.pollJob(j -> canRun(j, agent))) != null) {
            DynamicObject[] rows = BusinessDataServiceHelper.load("ysq_rpa_job",
                    YsqRpaJobConstant.selAllFileds(), new QFilter[]{new QFilter("ysq_job_no", "=", job.getJobNo())});
            // The stored row decides whether a job is claimed. A job whose row is gone or no
            // longer PENDING, for example one cancelled after queuing, is passed over and the next
            // one is polled.
            if (rows.length == 0 || !RpaJobStatusEnums.PENDING.getCode().equals(rows[0].getString("ysq_status"))) {
                continue;
            }
            // The row is marked RUNNING with this robot's number before the job is registered with
            // RobotPendingJobProducer and returned.
            rows[0].set("ysq_status", RpaJobStatusEnums.RUNNING.getCode());
            rows[0].set("ysq_agent_no", agent.getAgentNo());
            SaveServiceHelper.update(rows[0]);
            RobotPendingJobProducer.getInstance().addJob(job.getJobNo());
            job.setStatus(RpaJobStatusEnums.RUNNING.getCode());
            return job;
        }
        return null;
    }

    /**
     * 机器人能否执行任务：默认范围或未指定时任意机器人均可；本部门全部时须是任务组织或其下级组织的机器人；
     * 否则须在 "-编号-,-编号-" 列表中
     */
    private static boolean canRun(RpaJobVO job, CdaAgentVO agent) {
        String execRobotsNo = job.getExecRobotsNo();
        if (StringUtils.isBlank(execRobotsNo) || RobotRangeEnums.DEFAULT.getCode().equals(execRobotsNo)) {
            return true;
        }
        if (RobotRangeEnums.DEPTALL.getCode().equals(execRobotsNo)) {
            // toAgentVO copies no org, so the robot's org is read from its row on each check.
            DynamicObject row = QueryServiceHelper.queryOne("ysq_rpa_agent", "org",
                    new QFilter[]{new QFilter("id", "=", agent.getId())});
            // Returns false when the robot row or the job's org is missing. Otherwise the robot's
            // org must be in the list OrgUnitServiceHelper returns for the job's org.
            return row != null && job.getOrgId() != null && OrgUnitServiceHelper
                    .getAllSubordinateOrgs("01", List.of(job.getOrgId()), true).contains(row.getLong("org"));
        }
        // Items must match exactly. With "-7-,-12-", robot 12 matches "-12-", while robot 1 does
        // not, even though "1" occurs in the text.
        return List.of(execRobotsNo.split(",")).contains("-" + agent.getAgentNo() + "-");
    }

    /**
     * 记录机器人的数据状态（机器人行与缓存）
     */
    private static void setAgentStatus(CdaAgentVO agent, String dataStatus) {
        // The passed VO is updated first; then each row with this id is loaded, given the status
        // and saved.
        agent.setDataStatus(dataStatus);
        DynamicObject[] rows = BusinessDataServiceHelper.load("ysq_rpa_agent", YsqAgentConstant.selAllFileds(),
                new QFilter[]{new QFilter("id", "=", agent.getId())});
        for (DynamicObject row : rows) {
            row.set("ysq_data_status", dataStatus);
            SaveServiceHelper.update(row);
        }
    }

    /**
     * Copies only id, number, type, token and data status from the row.
     */
    private static CdaAgentVO toAgentVO(DynamicObject row) {
        CdaAgentVO vo = new CdaAgentVO();
        vo.setId(row.getLong("id"));
        vo.setAgentNo(row.getString("ysq_agent_no"));
        vo.setAgentType(row.getString("ysq_agent_type"));
        vo.setCommToken(row.getString("ysq_comm_token"));
        vo.setDataStatus(row.getString("ysq_data_status"));
        return vo;
    }
}
