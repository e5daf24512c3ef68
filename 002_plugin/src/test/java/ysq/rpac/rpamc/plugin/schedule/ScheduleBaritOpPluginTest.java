/*
 * Runs the barit operation on ysq_process_schedule rows and checks the ysq_rpa_job that each
 * runnable row queues, along with the per-row errors for rows that can't run. setUp saves one
 * online custom process P1 and its version 1.0 with a package file. sch builds schedules against
 * that process with fixed timeouts, retry count, robot list and encoded parameter. barit reloads
 * each schedule from storage before the operation, and jobs reads back every stored job.
 */
package ysq.rpac.rpamc.plugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.model.rpai.BaseRapiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.plugin.Fixture;

/** 调度计划“立即运行”操作 barit。 */
class ScheduleBaritOpPluginTest {
    /**
     * Id of the P1 process saved in setUp; schedules point at it through ysq_proc_fid unless a
     * test passes another id.
     */
    private long procId;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        procId = Fixture.save("ysq_rpa_process", "ysq_proc_code", "P1", "ysq_proc_name", "开票流程", "ysq_proc_type", "custom",
                "ysq_work_status", "online", "ysq_studio_ver", "3.1", "org", Fixture.ORG).getLong("id");
        Fixture.save("ysq_rpa_process_ver", "ysq_proc_code", "P1", "ysq_proc_ver", "1.0", "ysq_proc_file", "/doc/ipkg/a.ipkg",
                "ysq_pro_change", "修复", "ysq_publish_time", new Date());
    }

    private static DynamicObject sch(String name, String type, long procId, String ver) {
        return Fixture.save("ysq_process_schedule", "ysq_sch_name", name, "ysq_sch_type", type, "ysq_proc_fid", procId,
                "ysq_proc_code", "P1", "ysq_proc_ver", ver, "ysq_exec_robots_no", "-R1-,", "ysq_priority", "low",
                "ysq_pending_timeout", 5, "ysq_running_timeout", 10, "ysq_fail_try_times", 2, "ysq_sch_param", "cGFyYW0=");
    }

    private static OperationResult barit(DynamicObject... schedules) {
        // Rows are reloaded by id in the order given; that order is the index that keys the errors
        // map.
        DynamicObject[] rows = Arrays.stream(schedules).map(s -> BusinessDataServiceHelper.loadSingle(s.getLong("id"), "ysq_process_schedule"))
                .toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate("barit", "ysq_process_schedule", rows, OperateOption.create());
    }

    private static DynamicObject[] jobs() {
        // With an empty filter, this loads all ysq_rpa_job rows.
        return BusinessDataServiceHelper.load("ysq_rpa_job", "", null);
    }

    @Test
    void runNowQueuesAJobThatTheHeartbeatHandsOut() {
        DynamicObject s = sch("每日开票", "custom", procId, "1.0");
        assertTrue(barit(s).isSuccess());
        // After the reset only this barit call has run, so the first job is the one it queued.
        DynamicObject job = jobs()[0];
        // Code, version, package file, robot list and parameter are copied into the job, but the
        // job's priority is higher rather than the schedule's low. It is marked manual_run with
        // sch type manager and job type 1, and it starts pending.
        assertEquals(List.of("pending", "higher", "manual_run", "manager", "1", "P1", "1.0", "/doc/ipkg/a.ipkg", "-R1-,", "cGFyYW0="),
                List.of(job.getString("ysq_status"), job.getString("ysq_priority"), job.getString("ysq_produce_type"),
                        job.getString("ysq_sch_type"), job.getString("ysq_job_type"), job.getString("ysq_proc_code"),
                        job.getString("ysq_proc_ver"), job.getString("ysq_proc_file"), job.getString("ysq_exec_robots_no"),
                        job.getString("ysq_sch_param")));
        // Carried over: schedule id, process id, org, pending timeout 5, running timeout 10 and 2
        // retries.
        assertEquals(List.of(s.getLong("id"), procId, Fixture.ORG, 5L, 10L, 2L),
                List.of(job.getLong("ysq_sch_fid"), job.getLong("ysq_proc_fid"), job.getDynamicObject("org").getLong("id"),
                        job.getLong("ysq_pending_timeout"), job.getLong("ysq_running_timeout"), job.getLong("ysq_fail_try_times")));

        // A robot R1 in the same org matches -R1-; its token is made unique by the schedule id.
        String token = "tok-" + s.getLong("id");
        Fixture.save("ysq_rpa_agent", "ysq_comm_token", token, "ysq_agent_no", "R1", "ysq_agent_type", "robot", "org", Fixture.ORG);
        BaseRapiResultVO answer = AgentServiceHelper.robotsHeartNew(AgentServiceHelper.checkCommonToken(token),
                RoborDataStatusEnums.FREE.getCode(), null);
        RpaJobVO handed = answer.getJob();
        // The heartbeat hands out this job together with the version's change note and sets the
        // job running.
        assertEquals(List.of("run", job.getString("ysq_job_no"), job.getLong("id"), "修复"),
                List.of(answer.getAction(), handed.getJobNo(), handed.getFid(), handed.getProChange()));
        assertEquals("running", BusinessDataServiceHelper.loadSingle(job.getLong("id"), "ysq_rpa_job").getString("ysq_status"));
    }

    @Test
    void rowsThatCannotRunAreReportedAndTheOthersRun() {
        DynamicObject ok = sch("可运行", "custom", procId, "1.0");
        // Row 0 points at missing process 7, row 1 is a standard schedule, row 2 asks for missing
        // version 9.9, and only row 3 can run.
        OperationResult r = barit(sch("无流程", "custom", 7L, "1.0"), sch("标准", "standard", procId, "1.0"),
                sch("缺版本", "custom", procId, "9.9"), ok);
        // Errors are keyed by row index, and the standard row gets a license message; the failing
        // rows don't stop the valid one, which queues the only job.
        assertEquals(Map.of(0, List.of("调度：无流程 对应的流程不存在，不能立即运行。"), 1, List.of("应用许可已过期，请联系管理员。"),
                2, List.of("流程：P1，版本：9.9，不存在，不能立即运行。")), r.getErrors());
        DynamicObject[] jobs = jobs();
        assertEquals(1, jobs.length);
        assertEquals(ok.getLong("id"), jobs[0].getLong("ysq_sch_fid"));
    }
}
