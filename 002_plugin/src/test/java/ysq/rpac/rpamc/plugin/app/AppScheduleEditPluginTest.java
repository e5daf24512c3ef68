/*
 * Tests the form that creates and edits an app's schedules. Opening with appFid yields a new
 * schedule with a generated name, the process version and parameters, and a robot list. Saving
 * checks the robots, the required parameters, the timing, the time range and name uniqueness in
 * that order. Each schedule mode is turned into a cron expression and description. Editing a
 * stored monthly schedule asks before cancelling its pending jobs. The platform job is
 * re-registered only when the timing changes.
 */
package ysq.rpac.rpamc.plugin.app;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;
import ysq.rpac.rpamc.plugin.Fixture;

class AppScheduleEditPluginTest {
    private static final String FORM = "ysq_app_schedule_edit";
    private static final String SCH = "ysq_process_schedule";
    /**
     * OPEN has one required parameter with an empty value and FILLED gives it "SZ". Saving with
     * OPEN's values must fail with ERR.
     */
    private static final String OPEN = "[{\"Name\":\"city\",\"Required\":\"1\",\"Value\":\"\"}]";
    private static final String FILLED = OPEN.replace("\"\"", "\"SZ\"");
    private static final String ERR = "请点击“运行参数修改”，填写好运行参数后再保存调度。";
    /**
     * Fields are second 0, minute 30, hour 8, days 1 and 15, months 3 and 6, and any weekday.
     */
    private static final String CRON = "0 30 8 1,15 3,6 ?";
    private long appFid;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        Fixture.robots();
        Fixture.process("P1", "1.0.2", OPEN);
        appFid = Fixture.save("ysq_app_mine", "ysq_proc_code", "P1", "ysq_app_name", "报销", "ysq_status", "Activated").getLong("id");
        // The highest numeric suffix is 3, and the test expects the new default name to end in 4.
        // The non-numeric suffix x does not raise it.
        for (String name : new String[]{"报销调度计划1", "报销调度计划3", "报销调度计划x"}) {
            Fixture.save(SCH, "ysq_sch_name", name);
        }
    }

    private FormView openNew() {
        return Fixture.open(FORM, Map.of("appFid", String.valueOf(appFid)));
    }

    private static List<String> items(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue).toList();
    }

    private static String lastTip(FormView view) {
        return view.getTips().get(view.getTips().size() - 1);
    }

    private static ArrayList<Map<String, Object>> returned(String json) {
        // The parsed list is passed as the child form's return data, just as the parameter form
        // would return it.
        return new ArrayList<>(JSON.parseObject(json, ArrayList.class));
    }

    @Test
    void createsScheduleForApp() {
        FormView view = openNew();
        var model = view.getModel();
        assertEquals("报销调度计划4", model.getValue("ysq_sch_name"));
        assertEquals("1.0.2", model.getValue("ysq_proc_ver"));
        assertEquals(OPEN, model.getValue("ysq_sch_param"));
        assertFalse(view.isEnabled("ysq_proc_code"));
        assertEquals("min", model.getValue("ysq_schedule_mode"));
        assertTrue(view.isVisible("ysq_min_split"));
        // R9 shares organisation 999 with S1 but is a plain robot and is not offered. S1 is listed
        // as a standard robot.
        assertEquals(List.of("R1", "R2", "S1"), items(view, "ysq_robots_sel"));

        Host.click(view, "ysq_param_save");
        var child = view.getShownForms().get(0);
        assertEquals("ysq_rpa_sch_param", child.getFormId());
        assertEquals(OPEN, child.getCustomParam("ysq_sch_param_tag"));
        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().put("abc".getBytes());
        // The added file parameter's Value is a temp cache URL. Saving must copy its bytes into
        // Store.FILES and attach them under the parameter name "doc".
        Host.closeChild(child, returned(FILLED.replace("]", ",{\"Name\":\"doc\",\"Type\":\"file\",\"FileExtName\":\"a.txt\","
                + "\"Value\":\"" + temp + "\"}]")));
        // Mode "2" takes candidate robots from ysq_robots_sel, whose value is comma-wrapped.
        model.setValue("ysq_exec_robots_no_sel", "2");
        model.setValue("ysq_robots_sel", ",R1,S1,");
        model.setValue("ysq_min_split", 5);
        Host.click(view, "ysq_btn_save");

        DynamicObject sch = Store.select(SCH, new QFilter[]{new QFilter("ysq_sch_name", "=", "报销调度计划4")}).get(0);
        // Minute mode with split 5 stores command "5" and cron "0 0/5 * * * ?".
        assertEquals("5", sch.getString("ysq_schedule_command"));
        assertEquals("0 0/5 * * * ?", sch.getString("ysq_schedule_expre"));
        assertEquals("每5分钟执行一次", sch.getString("ysq_sch_expre_desc"));
        assertNotNull(sch.getDate("ysq_next_exe_time"));
        // Each comma-wrapped robot number is stored wrapped in dashes.
        assertEquals("-R1-,-S1-", sch.getString("ysq_exec_robots_no_tag"));
        assertTrue(ScheduleUtils.hasTaskJob(sch.getLong("ysq_kd_jobid")));
        // The parameter tag is stored base64-encoded and must be decoded before reading values.
        JSONArray params = JSON.parseArray(IsearchFileUtils.base64ToParams(sch.getString("ysq_sch_param_tag")));
        assertEquals("SZ", params.getJSONObject(0).getString("Value"));
        assertArrayEquals("abc".getBytes(), Store.FILES.get(params.getJSONObject(1).getString("Value")));
        assertEquals(1, AttachmentServiceHelper.getAttachments(SCH, sch.get("id"), "doc").size());
        assertEquals(Boolean.TRUE, view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void saveStopsOnEachBadSetting() {
        FormView view = openNew();
        var model = view.getModel();
        model.setValue("ysq_exec_robots_no_sel", "2");
        Host.click(view, "ysq_btn_save");
        assertEquals("请选择候选机器人。", lastTip(view));
        model.setValue("ysq_exec_robots_no_sel", "1");
        Host.click(view, "ysq_btn_save");
        assertEquals(List.of(ERR), view.getErrors());
        Host.click(view, "ysq_param_save");
        Host.closeChild(view.getShownForms().get(0), returned(FILLED));
        Host.click(view, "ysq_btn_save");
        // The minute split is unset here, so the timing check fails.
        assertEquals("调度时间设置格式错误，请重新设置。", lastTip(view));
        model.setValue("ysq_min_split", 5);
        model.setValue("ysq_start_time", "2030-01-02 00:00:00");
        model.setValue("ysq_end_time", "2030-01-01 00:00:00");
        Host.click(view, "ysq_btn_save");
        assertEquals("\"调度失效时间\"不得早于\"调度生效时间\"。", lastTip(view));
        model.setValue("ysq_end_time", null);
        model.setValue("ysq_sch_name", "报销调度计划3");
        Host.click(view, "ysq_btn_save");
        assertEquals("调度名称已存在。", lastTip(view));
        assertEquals(3, Store.select(SCH, null).size());
        assertFalse(view.isClosed());
    }

    /** 新建调度：填好运行参数与这些时间设置后保存，返回保存的 Cron 与描述；未保存时为提示。 */
    private List<String> saveTiming(String name, Object... kv) {
        // kv holds field/value pairs that are applied after the parameters are filled.
        FormView view = openNew();
        Host.click(view, "ysq_param_save");
        Host.closeChild(view.getShownForms().get(0), returned(FILLED));
        view.getModel().setValue("ysq_sch_name", name);
        for (int i = 0; i < kv.length; i += 2) {
            view.getModel().setValue((String) kv[i], kv[i + 1]);
        }
        Host.click(view, "ysq_btn_save");
        List<DynamicObject> rows = Store.select(SCH, new QFilter[]{new QFilter("ysq_sch_name", "=", name)});
        if (rows.isEmpty()) {
            return List.of(lastTip(view));
        }
        // "1" is the default robot scope, since these saves never change it.
        assertEquals("1", rows.get(0).getString("ysq_exec_robots_no_tag")); // 未改动机器人范围即默认
        return List.of(rows.get(0).getString("ysq_schedule_expre"), rows.get(0).getString("ysq_sch_expre_desc"));
    }

    @Test
    void eachModeSavesItsCronAndABadSettingSavesNothing() {
        // Hour split 2 with minute 15 gives "0 15 0/2 * * ?".
        assertEquals(List.of("0 15 0/2 * * ?", "每2小时的第15分钟执行"),
                saveTiming("h", "ysq_schedule_mode", "hour", "ysq_hour_split", 2, "ysq_min_split", 15));
        // ysq_sch_time is seconds since midnight: 8*3600 + 5*60 = 29100, which is 08:05.
        assertEquals(List.of("0 5 8 * * ?", "每天08:05执行"),
                saveTiming("d", "ysq_schedule_mode", "day", "ysq_sch_time", 8 * 3600 + 5 * 60));
        // Week day 1 maps to MON and 7 to SUN.
        assertEquals(List.of("0 0 9 ? * MON,SUN", "每周一、日 09:00执行"),
                saveTiming("w", "ysq_schedule_mode", "week", "ysq_week", ",1,7,", "ysq_sch_time", 9 * 3600));
        // The surrounding spaces in the typed expression are trimmed before it is saved.
        assertEquals(List.of("0 0 12 * * ?", "按表达式 0 0 12 * * ? 执行"),
                saveTiming("c", "ysq_schedule_mode", "cron", "ysq_schedule_expre", " 0 0 12 * * ? "));
        String bad = "调度时间设置格式错误，请重新设置。";
        // Hour split 24, week day 8 and unparseable text are each rejected with no row saved.
        assertEquals(List.of(bad), saveTiming("h2", "ysq_schedule_mode", "hour", "ysq_hour_split", 24, "ysq_min_split", 15));
        assertEquals(List.of(bad), saveTiming("w2", "ysq_schedule_mode", "week", "ysq_week", ",8,", "ysq_sch_time", 9 * 3600));
        assertEquals(List.of(bad), saveTiming("c2", "ysq_schedule_mode", "cron", "ysq_schedule_expre", "not a cron"));
    }

    @Test
    void modeShowsItsFieldsAndMonthsLimitDays() {
        FormView view = openNew();
        var model = view.getModel();
        model.setValue("ysq_schedule_mode", "week");
        assertTrue(view.isVisible("ysq_week"));
        model.setValue("ysq_schedule_mode", "month");
        assertTrue(view.isVisible("ysq_month_seld"));
        model.setValue("ysq_month_selm", ",2,4,");
        // The day list follows the shortest chosen month: February and April give 28, April and
        // June give 30, January and March give 31.
        assertEquals(28, items(view, "ysq_month_seld").size());
        model.setValue("ysq_month_selm", ",4,6,");
        assertEquals(30, items(view, "ysq_month_seld").size());
        model.setValue("ysq_month_selm", ",1,3,");
        assertEquals(31, items(view, "ysq_month_seld").size());
    }

    @Test
    void pickingProcessSetsVersionAndParameters() {
        Fixture.process("P3", "2.0", "");
        FormView view = Fixture.open(FORM, null);
        var model = view.getModel();
        // Without appFid, the process list is left empty by the app licence check, but setting the
        // code directly still fills the version and parameters.
        assertEquals(List.of(), items(view, "ysq_proc_code")); // the app licence refuses
        assertFalse(view.isVisible("ysq_param_save"));
        model.setValue("ysq_proc_code", "P1");
        assertEquals("1.0.2", model.getValue("ysq_proc_ver"));
        assertEquals(OPEN, model.getValue("ysq_sch_param"));
        // One parameter row is created for each entry in OPEN.
        assertEquals(1, model.getEntryEntity("ysq_params_table").size());
        assertTrue(view.isVisible("ysq_param_save"));
        model.setValue("ysq_proc_code", "P3");
        assertEquals("2.0", model.getValue("ysq_proc_ver"));
        assertEquals("", model.getValue("ysq_sch_param"));
        assertFalse(view.isVisible("ysq_param_save"));
    }

    /** 已存的月调度（3、6 月的 1、15 日 08:30），已登记平台作业。 */
    private static DynamicObject storedSchedule() {
        // ids[0] is the platform job id and ids[1] the plan id. Both are stored so editing can
        // compare or replace them.
        String[] ids = ScheduleUtils.addTaskJob(null, null, null, CRON, "月报");
        return Fixture.save(SCH, "ysq_sch_name", "月报", "ysq_proc_code", "P1", "ysq_proc_ver", "1.0.1",
                "ysq_schedule_mode", "month", "ysq_schedule_command", "1,15 3,6", "ysq_schedule_time", "08:30",
                "ysq_schedule_expre", CRON, "ysq_start_time", "2030-01-01 00:00:00", "ysq_exec_robots_no_sel", "1",
                "ysq_sch_param_tag", IsearchFileUtils.paramsBase64(FILLED), "ysq_kd_jobid", ids[0], "ysq_kd_planid", ids[1]);
    }

    private static FormView openEdit(DynamicObject sch) {
        return Fixture.open(FORM, Map.of("id", sch.getLong("id"), "ysq_proc_code", "P1"));
    }

    @Test
    void editsScheduleAfterCancellingPendingJobs() {
        DynamicObject sch = storedSchedule();
        long id = sch.getLong("id");
        // The pending and running jobs are linked to the schedule through ysq_sch_fid.
        long pending = Fixture.save("ysq_rpa_job", "ysq_job_no", "ase-J1", "ysq_status", "pending", "ysq_sch_fid", id).getLong("id");
        long running = Fixture.save("ysq_rpa_job", "ysq_job_no", "ase-J2", "ysq_status", "running", "ysq_sch_fid", id).getLong("id");
        FormView view = openEdit(sch);
        var model = view.getModel();
        assertEquals("月报", model.getValue("ysq_sch_name"));
        assertEquals("1.0.1", model.getValue("ysq_proc_ver"));
        assertEquals(FILLED, model.getValue("ysq_sch_param"));
        assertEquals("3,6", model.getValue("ysq_month_selm"));
        assertEquals("1,15", model.getValue("ysq_month_seld"));
        // 08:30 is loaded as 8*3600 + 30*60 = 30600 seconds.
        assertEquals(8 * 3600 + 30 * 60, model.getValue("ysq_sch_time"));
        assertTrue(view.isVisible("ysq_month_seld"));

        Host.click(view, "ysq_btn_save");
        // Saving first asks to cancel pending jobs. Yes cancels only the pending one and leaves
        // the running job as it is.
        assertEquals(1, view.getConfirms().size());
        assertFalse(view.isClosed());
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals("cancelled", BusinessDataServiceHelper.loadSingle(pending, "ysq_rpa_job").getString("ysq_status"));
        assertEquals("running", BusinessDataServiceHelper.loadSingle(running, "ysq_rpa_job").getString("ysq_status"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, SCH);
        // The timing is unchanged, so the platform job id is kept.
        assertEquals(sch.getLong("ysq_kd_jobid"), saved.getLong("ysq_kd_jobid"));
        assertEquals(Boolean.TRUE, view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void editSaveChecksParametersAndReRegistersOnlyWhenTimingChanged() {
        DynamicObject sch = storedSchedule();
        long id = sch.getLong("id"), oldJob = sch.getLong("ysq_kd_jobid");
        FormView view = openEdit(sch);
        Host.click(view, "ysq_param_save");
        // Returning OPEN leaves the required value empty, so save stops with ERR before any
        // confirmation.
        Host.closeChild(view.getShownForms().get(0), returned(OPEN));
        Host.click(view, "ysq_btn_save");
        assertEquals(List.of(ERR), view.getErrors());
        assertTrue(view.getConfirms().isEmpty());
        Host.closeChild(view.getShownForms().get(0), returned(FILLED));
        // Choosing only day 1 changes the cron. Cancel leaves the stored expression untouched.
        view.getModel().setValue("ysq_month_seld", ",1,");
        Host.click(view, "ysq_btn_save");
        Host.answer(view, MessageBoxResult.Cancel);
        assertEquals(CRON, BusinessDataServiceHelper.loadSingle(id, SCH).getString("ysq_schedule_expre"));
        Host.click(view, "ysq_btn_save");
        Host.answer(view, MessageBoxResult.Yes);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, SCH);
        assertEquals("0 30 8 1 3,6 ?", saved.getString("ysq_schedule_expre"));
        // After Yes, a new job replaces the old one, and the old job no longer exists.
        assertNotEquals(oldJob, saved.getLong("ysq_kd_jobid"));
        assertFalse(ScheduleUtils.hasTaskJob(oldJob));
        assertTrue(ScheduleUtils.hasTaskJob(saved.getLong("ysq_kd_jobid")));
    }
}
