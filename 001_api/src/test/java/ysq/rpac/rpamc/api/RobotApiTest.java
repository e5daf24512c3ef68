/*
 * Covers the robot client endpoints: registration through RobotSaveApiPlugin, heartbeat and job
 * dispatch through RobotHeartApiPlugin, sign-out, and alias and org lookup. Some state survives
 * Api.reset: the JobQueueProducer queue, RobotCache and the heartbeat's distributed lock. Each
 * test therefore makes fresh agent numbers and tokens. Dispatch is verified by reloading job and
 * agent rows after a heartbeat that reports free.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.stub.Store;

import ysq.rpac.rpamc.api.mservice.RobotExitOutPlugin;
import ysq.rpac.rpamc.api.mservice.RobotGetAliasAndOrgApiPlugin;
import ysq.rpac.rpamc.api.mservice.RobotHeartApiPlugin;
import ysq.rpac.rpamc.api.mservice.RobotSaveApiPlugin;
import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.model.rpai.BaseRapiResultVO;

/** 机器人客户端的各项操作：注册、心跳及任务下发、退出、别名与组织。 */
class RobotApiTest {

	@BeforeEach
	void setUp() {
		Api.reset();
	}

	private static ISearchApiResultVO register(String type, String dcode) {
		// Registration sends the access token as a header and the agent type plus device code in
		// the body.
		return Api.call(new RobotSaveApiPlugin(), "/app/ysq_rpamc/robotSave", Api.map("access_token", "acc-1"),
				Api.map("agentType", type, "agentDcode", dcode), null);
	}

	private static ISearchApiResultVO heart(String token, String status) {
		// The heartbeat sends commtoken as a header and the reported status in the body; a null
		// token sends no headers.
		return Api.call(new RobotHeartApiPlugin(), "/app/ysq_rpamc/robotHeart",
				token == null ? null : Api.map("commtoken", token), Api.map("dataStatus", status), null);
	}

	private static ISearchApiResultVO alias(String type, String dcode) {
		return Api.call(new RobotGetAliasAndOrgApiPlugin(), "/app/ysq_rpamc/getAliasAndOrg", null,
				Api.map("agentType", type, "agentDcode", dcode), null);
	}

	private static String jobStatus(RpaJobVO job) {
		return Api.row("ysq_rpa_job", job.getFid()).getString("ysq_status");
	}

	private static DLock heartLock(DynamicObject agent) {
		// The key joins the account "acct" from Api.reset, the agent type and the agent number.
		// Holding it makes a free heartbeat answer nothing, which shows it is the key the
		// heartbeat locks.
		return DLock.create("ysq_rpamc:acct:lock:robot_heart:" + agent.getString("ysq_agent_type") + "_"
				+ agent.getString("ysq_agent_no"));
	}

	@Test
	void registerUpdatesTheKnownAgentAndAnswersItsToken() {
		DynamicObject agent = Api.agent("robot", Api.uid("dc"));
		// The device code matches an existing agent, so that row is updated instead of a new one
		// added; the single-row count at the end confirms this.
		ISearchApiResultVO r = register("robot", agent.getString("ysq_agent_dcode"));
		assertEquals(0, r.getCode());
		Map<?, ?> result = (Map<?, ?>) r.getResult();
		assertEquals(agent.getString("ysq_comm_token"), result.get("commToken"));
		assertEquals(String.valueOf(agent.getLong("id")), result.get("id"));
		// orgId comes from the current user's department seeded by Api.reset.
		assertEquals(String.valueOf(Api.dept.getLong("id")), result.get("orgId"));
		DynamicObject row = Api.row("ysq_rpa_agent", agent.getLong("id"));
		assertEquals("acc-1", row.getString("ysq_access_token"));
		assertEquals("alice", row.getString("ysq_rpa_user_name"));
		// Registration also stores the access token header and the current user's name, and sets
		// the win status to unbind.
		assertEquals("unbind", row.getString("ysq_win_status"));
		assertEquals(1, Store.select("ysq_rpa_agent", null).size());
	}

	@Test
	void registerRefusesNewAgentAssistantWithoutAgentAndUnknownUser() {
		// An unknown device code is refused with NO_LIS for type robot and ROBOTNONE for type
		// assistant; neither refusal creates a row.
		assertEquals(BaseVO.NO_LIS, register("robot", Api.uid("dc")).getMsg());
		assertEquals(BaseVO.ROBOTNONE, register("assistant", Api.uid("dc")).getMsg());
		assertTrue(Store.select("ysq_rpa_agent", null).isEmpty());
		// Once the current user id is unknown, registration fails with code 1 and USERNONE.
		RequestContext.set(ID.genLongId(), 0, "acct", "tenant");
		ISearchApiResultVO r = register("robot", Api.uid("dc"));
		assertEquals(1, r.getCode());
		assertEquals(BaseVO.USERNONE, r.getMsg());
	}

	@Test
	void heartbeatChecksTokenAndStatus() {
		String token = Api.agent("robot", Api.uid("r")).getString("ysq_comm_token");
		assertEquals("commtoken is none!", heart(null, "free").getMsg());
		assertEquals(BaseVO.ROBOTNONE, heart(Api.uid("bad"), "free").getMsg());
		// A blank status is refused as missing, while "offline" is refused with RPA_STATUS_ERROR
		// and code 1.
		assertEquals(BaseVO.RPA_STATUS_NULL, heart(token, " ").getMsg());
		ISearchApiResultVO r = heart(token, "offline");
		assertEquals(1, r.getCode());
		assertEquals(BaseVO.RPA_STATUS_ERROR, r.getMsg());
	}

	@Test
	void freeRobotGetsTheQueuedJobItMayRun() {
		DynamicObject agent = Api.agent("robot", Api.uid("r"));
		String no = agent.getString("ysq_agent_no");
		// other is queued first but for a different robot number, so the heartbeat must skip it.
		// It claims mine, whose robot list names this agent after another entry.
		RpaJobVO other = Api.queueJob("P1", "-" + Api.uid("r") + "-");
		RpaJobVO mine = Api.queueJob("P1", "-x-,-" + no + "-");
		ISearchApiResultVO r = heart(agent.getString("ysq_comm_token"), "free");
		assertEquals(0, r.getCode());
		BaseRapiResultVO answer = (BaseRapiResultVO) r.getResult();
		assertEquals("run", answer.getAction());
		assertEquals(mine.getJobNo(), answer.getJob().getJobNo());
		DynamicObject row = Api.row("ysq_rpa_job", mine.getFid());
		// Dispatch marks the job running with this agent's number and the agent row running, and
		// leaves the skipped job pending.
		assertEquals("running", row.getString("ysq_status"));
		assertEquals(no, row.getString("ysq_agent_no"));
		assertEquals("pending", jobStatus(other));
		assertEquals("running", Api.row("ysq_rpa_agent", agent.getLong("id")).getString("ysq_data_status"));
		DLock lock = heartLock(agent);
		// Taking the lock proves the heartbeat released it; unlocking frees it again for later
		// tests.
		assertTrue(lock.tryLock(), "the heartbeat released its lock");
		lock.unlock();
	}

	@Test
	void deptAllJobGoesOnlyToRobotsOfTheJobsOrgTree() {
		DynamicObject finance = Api.put("bos_org", "number", "F", "name", "Finance");
		DynamicObject payables = Api.put("bos_org", "number", "F1", "name", "Payables", "parent", finance.getLong("id"));
		DynamicObject logistics = Api.put("bos_org", "number", "L", "name", "Logistics");
		// The job is open to any robot through "-deptall-", and its org is set to Finance on the
		// queued job object.
		RpaJobVO job = Api.queueJob("P1", "-deptall-");
		job.setOrgId(finance.getLong("id"));
		String outside = Api.put("ysq_rpa_agent", "ysq_agent_type", "robot", "ysq_agent_no", Api.uid("r"),
				"ysq_comm_token", Api.uid("tok"), "org", logistics.getLong("id")).getString("ysq_comm_token");
		// A robot in Logistics is outside Finance's tree, so it gets nothing and the job stays
		// pending.
		assertEquals("nothing", ((BaseRapiResultVO) heart(outside, "free").getResult()).getAction());
		assertEquals("pending", jobStatus(job));
		String child = Api.put("ysq_rpa_agent", "ysq_agent_type", "robot", "ysq_agent_no", Api.uid("r"),
				"ysq_comm_token", Api.uid("tok"), "org", payables.getLong("id")).getString("ysq_comm_token");
		// A robot in Payables, a child org of Finance, receives the job, which turns running.
		BaseRapiResultVO answer = (BaseRapiResultVO) heart(child, "free").getResult();
		assertEquals(job.getJobNo(), answer.getJob().getJobNo());
		assertEquals("running", jobStatus(job));
	}

	@Test
	void heartbeatAnswersNothingWhenRunningLockedOrNoneQueued() {
		DynamicObject agent = Api.agent("robot", Api.uid("r"));
		String token = agent.getString("ysq_comm_token");
		RpaJobVO job = Api.queueJob("P1", "-" + agent.getString("ysq_agent_no") + "-");
		// A robot reporting running gets nothing even though a job for it is queued.
		assertEquals("nothing", ((BaseRapiResultVO) heart(token, "running").getResult()).getAction());
		DLock held = heartLock(agent);
		assertTrue(held.tryLock());
		// With the heartbeat lock held elsewhere, a free heartbeat also gets nothing, and the job
		// stays pending afterwards.
		assertEquals("nothing", ((BaseRapiResultVO) heart(token, "free").getResult()).getAction());
		held.unlock();
		assertEquals("pending", jobStatus(job));
		String idle = Api.agent("robot", Api.uid("r")).getString("ysq_comm_token");
		// A free robot with no queued job for it gets action nothing and a null job.
		BaseRapiResultVO answer = (BaseRapiResultVO) heart(idle, "free").getResult();
		assertEquals("nothing", answer.getAction());
		assertNull(answer.getJob());
	}

	@Test
	void signOutSetsAgentRowAndCachedAgentOffline() {
		DynamicObject agent = Api.agent("robot", Api.uid("r"));
		String token = agent.getString("ysq_comm_token");
		// Sign-out sends only the commtoken header.
		ISearchApiResultVO r = Api.call(new RobotExitOutPlugin(), "/app/ysq_rpamc/robotExit",
				Api.map("commtoken", token), null, null);
		assertEquals(0, r.getCode());
		assertEquals("offline", Api.row("ysq_rpa_agent", agent.getLong("id")).getString("ysq_data_status"));
		// Both the stored row and the RobotCache entry found by token turn offline.
		assertEquals("offline", RobotCache.getInstance().get(token).getDataStatus());
	}

	@Test
	void aliasAndOrgOfTheAgentElseOfTheUsersDepartment() {
		DynamicObject hq = Api.put("bos_org", "number", "HQ", "name", "Head office");
		DynamicObject agent = Api.agent("robot", Api.uid("r"));
		// The alias and org are set on the saved agent and stored again before the lookup.
		agent.set("ysq_agent_alias", "Bot A");
		agent.set("org", hq.getLong("id"));
		Store.put(agent);
		// The agent number is sent as agentDcode. Api.agent gives the number and device code the
		// same value, so either field could be the one matched.
		ISearchApiResultVO r = alias("robot", agent.getString("ysq_agent_no"));
		assertEquals(0, r.getCode());
		Map<?, ?> result = (Map<?, ?>) r.getResult();
		assertEquals(String.valueOf(agent.getLong("id")), result.get("id"));
		assertEquals("Bot A", result.get("agentAlias"));
		assertEquals(String.valueOf(hq.getLong("id")), result.get("orgId"));
		assertEquals("HQ", result.get("orgCode"));
		assertEquals("Head office", result.get("curOrgName"));
		// canUseRobot and canUseApp both come back false in this setup.
		assertEquals(false, result.get("canUseRobot"));
		assertEquals(false, result.get("canUseApp"));
		// For an agent without an org, the code and name come from the current user's department,
		// D01 Sales.
		String orgless = Api.agent("robot", Api.uid("r")).getString("ysq_agent_no");
		result = (Map<?, ?>) alias("robot", orgless).getResult();
		assertEquals("D01", result.get("orgCode"));
		assertEquals("Sales", result.get("curOrgName"));
	}

	@Test
	void aliasWithoutAgentIsTheDeviceCodeButAssistantIsRefused() {
		// An unknown device code still gets an answer, with the code as alias and no id. An
		// assistant with no agent is refused with USER_NO_APPLY_ASSISTANT.
		Map<?, ?> result = (Map<?, ?>) alias("robot", "dev-9").getResult();
		assertEquals("dev-9", result.get("agentAlias"));
		assertFalse(result.containsKey("id"));
		assertEquals(BaseVO.USER_NO_APPLY_ASSISTANT, alias("assistant", null).getMsg());
	}
}
