/*
 * Exercises the cloud query endpoints of RobotCloudApiPlugin, plus the standard app list and
 * schedule robot removal of AppRobotBindActionApiPlugin. Each test starts from Api.reset and saves
 * its own process, job, schedule and agent rows. It then checks the returned ISearchApiResultVO or
 * the reloaded rows.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;

import ysq.rpac.rpamc.api.appApi.AppRobotBindActionApiPlugin;
import ysq.rpac.rpamc.api.mservice.RobotCloudApiPlugin;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;

/** 运行参数、任务状态以及标准应用列表。 */
class CloudAndAppListApiTest {

	@BeforeEach
	void setUp() {
		Api.reset();
	}

	private static ISearchApiResultVO cloud(String url, Object... data) {
		// Data goes in the request body as alternating key and value pairs; headers and query are
		// null.
		return Api.call(new RobotCloudApiPlugin(), url, null, Api.map(data), null);
	}

	private static ISearchApiResultVO appList(String token) {
		// The token travels as the commtoken header; a null token sends no headers at all.
		return Api.call(new AppRobotBindActionApiPlugin(), AppRobotBindActionApiPlugin.appBindListURL,
				token == null ? null : Api.map("commtoken", token), null, null);
	}

	@Test
	void runParamsTaskStatusAndUnknownPath() {
		Api.put("ysq_rpa_process", "ysq_proc_code", "P1", "ysq_proc_name", "Invoices", "ysq_proc_ver", "1.2",
				"ysq_param_tag", "[{\"Name\":\"month\",\"Value\":\"1\"}]");
		Api.put("ysq_rpa_process", "ysq_proc_code", "P2", "ysq_proc_name", "Orders");
		// Filtering by P1 returns one of the two stored processes, with its JSON template parsed
		// into a list of maps.
		List<?> procs = (List<?>) cloud(RobotCloudApiPlugin.getParamsURL, "procCode", "P1").getResult();
		assertEquals(1, procs.size());
		Map<?, ?> proc = (Map<?, ?>) procs.get(0);
		assertEquals("Invoices", proc.get("procName"));
		assertEquals("1.2", proc.get("procVer"));
		assertEquals("month", ((Map<?, ?>) ((List<?>) proc.get("params")).get(0)).get("Name"));
		// Without procCode every stored process comes back, here both.
		assertEquals(2, ((List<?>) cloud(RobotCloudApiPlugin.getParamsURL).getResult()).size());

		Api.put("ysq_rpa_job", "ysq_job_no", "J1", "ysq_status", "running");
		// J9 has no row yet still gets an entry after J1, carrying a null status.
		List<?> status = (List<?>) cloud(RobotCloudApiPlugin.getTaskStatusURL, "jobNos", "J1,J9").getResult();
		assertEquals(Map.of("jobNo", "J1", "status", "running"), status.get(0));
		assertNull(((Map<?, ?>) status.get(1)).get("status"));

		// A path the plugin does not route gives code 1 with message "404" rather than an
		// exception.
		ISearchApiResultVO r = cloud("/app/ysq_rpamc/other");
		assertEquals(1, r.getCode());
		assertEquals("404", r.getMsg());
	}

	@Test
	void standardAppListWithFileUrlsForAValidTokenOnly() {
		// The list needs a registered agent's token, and then holds only the standard process S1,
		// not the custom C1.
		String token = Api.agent("standardRobot", Api.uid("r")).getString("ysq_comm_token");
		DynamicObject std = Api.put("ysq_rpa_process", "ysq_proc_code", "S1", "ysq_proc_name", "Std app",
				"ysq_proc_type", "standard", "ysq_proc_ver", "3.0", "ysq_is_assistant", true);
		// The attachment's URL must appear at the end of file_url after "&file=".
		AttachmentServiceHelper.upload("ysq_rpa_process", std.getLong("id"), "attachmentpanel",
				List.of(Api.map("name", "a.ipkg", "url", "ysq_rpamc/ysq_rpa_process/a.ipkg")));
		Api.put("ysq_rpa_process", "ysq_proc_code", "C1", "ysq_proc_type", "custom");
		ISearchApiResultVO r = appList(token);
		assertEquals(0, r.getCode());
		List<?> list = (List<?>) ((Map<?, ?>) r.getResult()).get("procList");
		assertEquals(1, list.size());
		Map<?, ?> app = (Map<?, ?>) list.get(0);
		assertEquals("S1", app.get("proc_code"));
		assertEquals("3.0", app.get("proc_ver"));
		assertEquals(true, app.get("is_assistant"));
		assertTrue(app.get("file_url").toString().endsWith("&file=ysq_rpamc/ysq_rpa_process/a.ipkg"));
		// No token gives "commtoken is none!" and an unknown token gives BaseVO.ROBOTNONE.
		assertEquals("commtoken is none!", appList(null).getMsg());
		assertEquals(BaseVO.ROBOTNONE, appList(Api.uid("bad")).getMsg());
	}

	@Test
	void standardAppWithoutPackageIsListedWithoutFileUrl() {
		String token = Api.agent("standardRobot", Api.uid("r")).getString("ysq_comm_token");
		Api.put("ysq_rpa_process", "ysq_proc_code", "S2", "ysq_proc_type", "standard");
		ISearchApiResultVO r = appList(token);
		assertEquals(0, r.getCode());
		// A standard process with no attached package is still listed, with an empty file_url
		// rather than null.
		assertEquals("", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) r.getResult()).get("procList")).get(0)).get("file_url"));
	}

	@Test
	void deleteSchAgentRemovesOnlyThatAgentNumber() {
		// Robot numbers are stored dash-wrapped in ysq_exec_robots_no and comma-wrapped in
		// ysq_robots_sel, so the text of R12 contains R1.
		long both = Api.put("ysq_process_schedule", "ysq_proc_code", "S1", "ysq_exec_robots_no", "-R1-,-R12-",
				"ysq_robots_sel", ",R1,R12,").getLong("id");
		long other = Api.put("ysq_process_schedule", "ysq_proc_code", "S1", "ysq_exec_robots_no", "-R12-",
				"ysq_robots_sel", ",R12,").getLong("id");
		CdaAgentVO agent = new CdaAgentVO();
		agent.setAgentNo("R1");
		// Both schedules of S1 are rewritten. The row that never held R1 keeps its selection and
		// gets its tag field set from its robot numbers.
		new AppRobotBindActionApiPlugin().deleteSchAgent("S1", agent);
		// 编号 R12 含 R1，但只去掉 R1 本身
		assertEquals(",R12,", Api.row("ysq_process_schedule", both).getString("ysq_robots_sel"));
		assertEquals(",R12,", Api.row("ysq_process_schedule", other).getString("ysq_robots_sel"));
		assertEquals("-R12-", Api.row("ysq_process_schedule", other).getString("ysq_exec_robots_no_tag"));
	}
}
