/*
 * Drives the ysq_process_sch_one form, which runs a process once. Each test opens the form for a
 * saved process, fills the run parameters and robot choice, and saves. The main test then checks
 * the queued ysq_rpa_job in storage and through the robot heartbeat that hands it out. Each test
 * starts from Fixture.reset and Fixture.robots, and the robot combo is expected to list R1 and R2.
 * Shared edge-case tests are handed to Fixture helpers together with this class's open method.
 */
package ysq.rpac.rpamc.plugin.process;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.model.rpai.BaseRapiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.plugin.Fixture;

class ProcessSchOneFormPluginTest {
    /**
     * One required parameter, city, with an empty value; the main test fills it with SZ by
     * replacing the empty-string literal.
     */
    private static final String TEMPLATE = "[{\"Name\":\"city\",\"Required\":\"1\",\"Value\":\"\"}]";

    @BeforeEach
    void setUp() {
        Fixture.reset();
        Fixture.robots();
    }

    private static FormView open(DynamicObject process) {
        // The form finds its process through the procId custom parameter, which is the process
        // row's id.
        return Fixture.open("ysq_process_sch_one", Map.of("procId", process.getLong("id")));
    }

    /**
     * Registers robot agentNo in Fixture.ORG with token psf-agentNo and sends one FREE heartbeat
     * as that robot, returning the server's answer.
     */
    private static BaseRapiResultVO heartbeat(String agentNo) {
        String token = "psf-" + agentNo;
        Fixture.save("ysq_rpa_agent", "ysq_agent_no", agentNo, "ysq_agent_type", "robot", "org", Fixture.ORG, "ysq_comm_token", token);
        return AgentServiceHelper.robotsHeartNew(AgentServiceHelper.checkCommonToken(token), RoborDataStatusEnums.FREE.getCode(), null);
    }

    @Test
    void runsProcessOnceAndHeartbeatHandsItOut() {
        FormView view = open(Fixture.process("P1", "1.0.2", TEMPLATE));
        var model = view.getModel();
        assertEquals("P1流程", model.getValue("ysq_proc_name"));
        assertEquals("P1", model.getValue("ysq_proc_code"));
        assertEquals("1.0.2", model.getValue("ysq_proc_ver"));
        assertEquals(List.of("R1", "R2"),
                ((ComboEdit) view.getControl("ysq_robots_sel")).getComboItems().stream().map(ComboItem::getValue).toList());

        // Saving before the parameter dialog has returned values is rejected with exactly this one
        // error.
        Host.click(view, "ysq_btn_save");
        assertEquals(List.of("请点击“运行参数修改”，填写好运行参数后再保存。"), view.getErrors());
        Host.click(view, "ysq_param_save");
        // The parameter dialog receives the template unchanged in ysq_sch_param_tag.
        assertEquals(TEMPLATE, view.getShownForms().get(0).getCustomParam("ysq_sch_param_tag"));
        // Closing the dialog returns the template rows with Value set to SZ, which the form keeps
        // for the next save.
        Host.closeChild(view.getShownForms().get(0), new ArrayList<>(JSON.parseArray(TEMPLATE.replace("\"\"", "\"SZ\""), Map.class)));
        // With exec mode 2 and R2 picked in the comma-wrapped combo value, the job's robot tag is
        // stored as -R2-.
        model.setValue("ysq_exec_robots_no_sel", "2");
        model.setValue("ysq_robots_sel", ",R2,");
        Host.click(view, "ysq_btn_save");

        long fid = model.getDataEntity().getLong("ysq_fid");
        DynamicObject job = BusinessDataServiceHelper.loadSingle(fid, "ysq_rpa_job");
        assertEquals("pending", job.getString("ysq_status"));
        assertEquals("-R2-", job.getString("ysq_exec_robots_no_tag"));
        // The stored parameters are base64, so they are decoded before the first row's Value is
        // read.
        assertEquals("SZ", JSON.parseArray(IsearchFileUtils.base64ToParams(job.getString("ysq_sch_param_tag")))
                .getJSONObject(0).getString("Value"));
        // A successful save returns true to the caller and closes the form.
        assertEquals(true, view.getReturnData());
        assertTrue(view.isClosed());

        // R1 is not in the job's robot tag, so its heartbeat gets nothing; R2's heartbeat gets
        // this job and moves it from pending to running.
        assertEquals("nothing", heartbeat("R1").getAction());
        BaseRapiResultVO answer = heartbeat("R2");
        assertEquals("run", answer.getAction());
        assertEquals(fid, answer.getJob().getFid());
        assertEquals("running", BusinessDataServiceHelper.loadSingle(fid, "ysq_rpa_job").getString("ysq_status"));
    }

    @Test
    void missingVersionOrProcessIsAnError() {
        Fixture.runOnceMissingVersionOrProcessIsAnError(ProcessSchOneFormPluginTest::open, "ysq_param_save");
    }

    @Test
    void deptRangeIsKept() {
        FormView view = open(Fixture.process("P1", "1.0.2", ""));
        // -deptall- is saved as the robot tag verbatim, and the empty template lets the save pass
        // without the parameter dialog.
        view.getModel().setValue("ysq_exec_robots_no_sel", "-deptall-");
        Host.click(view, "ysq_btn_save");
        DynamicObject job = BusinessDataServiceHelper.loadSingle(view.getModel().getValue("ysq_fid"), "ysq_rpa_job");
        assertEquals("-deptall-", job.getString("ysq_exec_robots_no_tag"));
    }

    @Test
    void exitAsksFirst() {
        Fixture.runOnceExitAsksFirst(ProcessSchOneFormPluginTest::open);
    }
}
