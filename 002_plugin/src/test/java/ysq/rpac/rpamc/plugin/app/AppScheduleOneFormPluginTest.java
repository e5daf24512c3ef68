/*
 * Drives the run-once schedule form for an app through the host stub and checks what it saves.
 * Each test resets the fixture and sets up robots. Then open stores an app row with the process
 * code and opens the form with that row's id. The main test walks the whole flow: fields filled
 * from the process, a refused save, parameters handed back by the child form, a robot choice, and
 * finally the saved pending job, its queue entry, the returned data and the closed form.
 */
package ysq.rpac.rpamc.plugin.app;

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

import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.plugin.Fixture;

class AppScheduleOneFormPluginTest {
    /**
     * One required parameter with an empty value. Replacing the empty quotes later turns its value
     * into SZ, as if it had been typed into the parameter form.
     */
    private static final String TEMPLATE = "[{\"Name\":\"city\",\"Required\":\"1\",\"Value\":\"\"}]";

    @BeforeEach
    void setUp() {
        Fixture.reset();
        Fixture.robots();
    }

    private static FormView open(DynamicObject process) {
        // The form is given only the app row's id, as a string custom parameter. The app row is
        // tied to the process by its code alone.
        long appFid = Fixture.save("ysq_app_mine", "ysq_proc_code", process.getString("ysq_proc_code")).getLong("id");
        return Fixture.open("ysq_app_sch_one", Map.of("appFid", String.valueOf(appFid)));
    }

    @Test
    void runsAppOnce() {
        FormView view = open(Fixture.process("P1", "1.0.2", TEMPLATE));
        var model = view.getModel();
        assertEquals("P1流程", model.getValue("ysq_app_name"));
        assertEquals("P1", model.getValue("ysq_proc_code"));
        assertEquals("1.0.2", model.getValue("ysq_app_verison"));
        assertEquals(TEMPLATE, model.getValue("ysq_sch_param_tag"));
        assertEquals(List.of("R1", "R2", "S1"),
                ((ComboEdit) view.getControl("ysq_robots_sel")).getComboItems().stream().map(ComboItem::getValue).toList());

        Host.click(view, "ysq_btn_save");
        // The template has a required parameter, so saving before the parameter form has been
        // filled is refused with this message.
        assertEquals(List.of("请点击“运行参数修改”，填写好运行参数后再保存。"), view.getErrors());
        Host.click(view, "ysq_btn_param");
        var child = view.getShownForms().get(0);
        assertEquals("ysq_rpa_sch_param", child.getFormId());
        // Closing the child with the filled list hands the parameters back to the parent form, and
        // after that the next save goes through.
        Host.closeChild(child, new ArrayList<>(JSON.parseArray(TEMPLATE.replace("\"\"", "\"SZ\""), Map.class)));
        model.setValue("ysq_exec_robots_no_sel", "2");
        // Range 2 with the combo value ,R1,S1, picks two robots, which the job stores as
        // -R1-,-S1-.
        model.setValue("ysq_robots_sel", ",R1,S1,");
        Host.click(view, "ysq_btn_save");

        long fid = model.getDataEntity().getLong("ysq_fid");
        DynamicObject job = BusinessDataServiceHelper.loadSingle(fid, "ysq_rpa_job");
        assertEquals("pending", job.getString("ysq_status"));
        assertEquals("-R1-,-S1-", job.getString("ysq_exec_robots_no_tag"));
        assertEquals("1.0.2", job.getString("ysq_proc_ver"));
        assertEquals("SZ", JSON.parseArray(IsearchFileUtils.base64ToParams(job.getString("ysq_sch_param_tag")))
                .getJSONObject(0).getString("Value"));
        // The job must also be on the queue, and polling by its id shows it was sent and not just
        // stored.
        assertEquals(fid, JobQueueProducer.getInstance().pollJob(j -> Long.valueOf(fid).equals(j.getFid())).getFid());
        assertEquals(true, view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void missingVersionOrProcessIsAnError() {
        Fixture.runOnceMissingVersionOrProcessIsAnError(AppScheduleOneFormPluginTest::open, "ysq_btn_param");
    }

    @Test
    void defaultRangeIsKeptAndChosenRangeWithNoRobotIsLeftBlank() {
        DynamicObject process = Fixture.process("P1", "1.0.2", "");
        FormView view = open(process);
        Host.click(view, "ysq_btn_save");
        DynamicObject job = BusinessDataServiceHelper.loadSingle(view.getModel().getValue("ysq_fid"), "ysq_rpa_job");
        // With an empty template the save passes without parameters. The default range is stored
        // as 1, while range 2 with no robot picked stores an empty string.
        assertEquals("1", job.getString("ysq_exec_robots_no_tag"));
        view = open(process);
        view.getModel().setValue("ysq_exec_robots_no_sel", "2");
        Host.click(view, "ysq_btn_save");
        job = BusinessDataServiceHelper.loadSingle(view.getModel().getValue("ysq_fid"), "ysq_rpa_job");
        assertEquals("", job.getString("ysq_exec_robots_no_tag"));
    }

    @Test
    void exitAsksFirst() {
        Fixture.runOnceExitAsksFirst(AppScheduleOneFormPluginTest::open);
    }
}
