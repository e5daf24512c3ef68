/*
 * Builds shared test data and helpers for the plugin tests. reset wipes the store, saves
 * organisation 100 with child 101, and saves user 1, whose entry row points at organisation 100.
 * It then sets the request context to that user and organisation. The other helpers save rows from
 * key/value pairs, open forms through Host, count times and seed processes and robots. The last
 * two methods are reusable scenarios for "run once" forms that take a process and return a view.
 * Call reset before process or robots so their rows land in a fresh store with the context already
 * set.
 */
package ysq.rpac.rpamc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * 测试公共数据：组织 100（下级 101），用户 1 属于组织 100，并以此设置请求上下文。
 */
public final class Fixture {
    public static final long ORG = 100L;
    public static final long SUB_ORG = 101L;
    public static final long USER = 1L;

    private Fixture() {
    }

    /** 清空仓库，放入组织与用户，设置请求上下文。 */
    public static void reset() {
        // Clearing first means rows left by an earlier test cannot change lookups or counts here.
        Store.clear();
        save("bos_org", "id", ORG, "number", "O100", "name", "总部");
        save("bos_org", "id", SUB_ORG, "number", "O101", "name", "分部", "parent", ORG);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", USER);
        user.set("username", "tester");
        // This department row is what ties user 1 to organisation 100.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", ORG);
        Store.put(user);
        RequestContext.set(USER, ORG, "acct", "tenant");
    }

    /** 保存一条实体数据，键值成对给出，返回保存后的对象（带 id）。 */
    public static DynamicObject save(String entity, Object... keyValues) {
        // keyValues must alternate key and value. Callers read the returned object's id to open or
        // link records.
        return Store.put(entity, keyValues);
    }

    /** 按表单标识打开界面，带自定义参数。 */
    public static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // A null map leaves the custom parameters unset rather than setting an empty map.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        return Host.open(parameter);
    }

    /** 按表单标识打开某条记录（主键 pkId）的界面。 */
    public static FormView openRecord(String formId, Object pkId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        return Host.open(parameter);
    }

    /** 看板按今日、本周、本月的计数口径：从 start 起到现在的时刻数（本周一在上月也算到现在）。 */
    public static long countFrom(LocalDateTime start, LocalDateTime... times) {
        // A time equal to start counts, because only times strictly before start are dropped. With
        // start at Monday 00:00 and times Sunday 23:00, Monday 00:00 and Tuesday 10:00, the result
        // is 2.
        return Arrays.stream(times).filter(t -> !t.isBefore(start)).count();
    }

    /** 保存组织 100 的流程（名称为编码加“流程”）及其当前版本的版本行，返回流程。 */
    public static DynamicObject process(String code, String ver, String paramTag) {
        // The version row gets the same code and version as the process, so the process's current
        // version has a match. The run-once scenario later breaks that match on purpose.
        save("ysq_rpa_process_ver", "ysq_proc_code", code, "ysq_proc_ver", ver);
        return save("ysq_rpa_process", "ysq_proc_code", code, "ysq_proc_name", code + "流程", "ysq_proc_ver", ver,
                "ysq_param_tag", paramTag, "org", ORG);
    }

    /** 保存机器人 R1（组织 100）、R2（101）、R9（999）与标准机器人 S1（999）。 */
    public static void robots() {
        // Each row is number, type and organisation id, parsed with Long.valueOf. Organisation 999
        // is never saved by reset.
        String[][] rows = {{"R1", "robot", "100"}, {"R2", "robot", "101"}, {"R9", "robot", "999"}, {"S1", "standardRobot", "999"}};
        for (String[] r : rows) {
            save("ysq_rpa_agent", "ysq_agent_no", r[0], "ysq_agent_alias", r[0] + "号", "ysq_agent_type", r[1], "org", Long.valueOf(r[2]));
        }
    }

    /** 立即执行单次界面：流程当前版本不存在、流程不存在时保存报错，界面不关闭；无参数模板时隐藏参数按钮。 */
    public static void runOnceMissingVersionOrProcessIsAnError(Function<DynamicObject, FormView> open, String paramButton) {
        DynamicObject process = process("P1", "1.0.2", "");
        // Changing the version to 9.9 and saving again leaves no version row that matches. The
        // empty parameter tag is what should hide the parameter button.
        process.set("ysq_proc_ver", "9.9");
        Store.put(process);
        FormView view = open.apply(process);
        assertFalse(view.isVisible(paramButton));
        Host.click(view, "ysq_btn_save");
        assertEquals(List.of("流程：P1流程，版本：9.9，不存在，不能立即运行。"), view.getErrors());
        // Clearing the store removes the process itself, so the second save hits the "process does
        // not exist" check. Errors accumulate on the view, which is why the new one is at index 1.
        Store.clear();
        Host.click(view, "ysq_btn_save");
        assertEquals("流程不存在，不能调度一次。", view.getErrors().get(1));
        assertFalse(view.isClosed());
    }

    /** 立即执行单次界面：退出先确认，取消不关闭，确定关闭。 */
    public static void runOnceExitAsksFirst(Function<DynamicObject, FormView> open) {
        FormView view = open.apply(process("P1", "1.0.2", ""));
        // Exit only asks for confirmation. Cancel keeps the view open, and only Yes closes it.
        Host.click(view, "ysq_btn_exit");
        assertFalse(view.isClosed());
        Host.answer(view, MessageBoxResult.Cancel);
        assertFalse(view.isClosed());
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }
}
