/*
 * Walks the main flow end to end from the platform's side. It sets the request context and stores
 * orgs, a user, a robot, a process with one version, and four jobs, then opens the home board and
 * prints its labels. It then opens the run-once form for the process, picks robot R001 and saves,
 * which queues a job. Finally it calls RobotHeartApiPlugin with R001's token as a free robot and
 * prints the answer and the job's new status. Each later step reads what earlier steps stored, so
 * the order of steps matters.
 */
package ysq.rpac.rpamc.example;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.WebApiContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

import ysq.rpac.rpamc.api.mservice.RobotHeartApiPlugin;

/**
 * 示例：扮演平台一方，准备一小份数据，打开首页看板，执行一次流程，再由空闲机器人发送心跳领取该作业。
 */
public class HostExample {

    public static void main(String[] args) {
        // 请求上下文：用户 1，组织 100
        RequestContext.set(1L, 100L, "demo-account", "demo-tenant");
        Store.put("bos_org", "id", 100L, "number", "HQ", "name", "总部");
        // Org 101 is a child of 100; the robot below belongs to 101.
        Store.put("bos_org", "id", 101L, "number", "BR", "name", "分部", "parent", 100L);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 1L);
        user.set("username", "demo");
        // The user's department entry is org 100, the same org as the request context.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", 100L);
        Store.put(user);
        // token-r001 is the value the heartbeat below sends in its commtoken header, and the robot
        // starts free.
        Store.put("ysq_rpa_agent", "ysq_agent_no", "R001", "ysq_agent_alias", "分部机器人", "ysq_agent_type", "robot",
            "ysq_comm_token", "token-r001", "ysq_data_status", "free", "org", 101L);
        DynamicObject proc = Store.put("ysq_rpa_process", "ysq_proc_code", "P001", "ysq_proc_name", "发票下载",
            "ysq_proc_ver", "1.0.0", "ysq_proc_type", "process", "ysq_work_status", "enable", "org", 100L);
        Store.put("ysq_rpa_process_ver", "ysq_proc_fid", proc.getLong("id"), "ysq_proc_code", "P001",
            "ysq_proc_ver", "1.0.0", "ysq_proc_file", "P001-1.0.0.ipkg", "ysq_publish_time", new Date());
        // Status and run seconds of four jobs; each job number is built from both, for example
        // J-success120.
        String[][] jobs = {{"success", "120"}, {"success", "300"}, {"failed", "60"}, {"running", "30"}};
        for (String[] job : jobs) {
            Store.put("ysq_rpa_job", "ysq_job_no", "J-" + job[0] + job[1], "ysq_status", job[0], "ysq_run_time_sec",
                Integer.valueOf(job[1]), "ysq_job_time", new Date(), "ysq_com_job_type", "process", "org", 100L);
        }

        // 首页看板
        FormView home = open("ysq_home", null);
        System.out.println("== 首页看板（今日） ==");
        for (String key : new String[]{"ysq_label_job_num", "ysq_label_job_run", "ysq_label_job_succ",
            "ysq_label_job_fail", "ysq_label_job_pend", "ysq_label_job_time", "ysq_label_time_unit"}) {
            System.out.println(key + " = " + ((Label) home.getControl(key)).getText());
        }

        // 立即执行一次流程：选择机器人 R001 后保存，保存操作生成并排队作业
        Map<String, Object> params = new HashMap<>();
        params.put("procId", proc.getLong("id"));
        FormView once = open("ysq_process_sch_one", params);
        // The selection is comma-wrapped, the same shape the tests use for ysq_robots_sel.
        once.getModel().setValue("ysq_robots_sel", ",R001,");
        Host.click(once, "ysq_btn_save");
        // The save sets ysq_fid on the form's data entity to the id of the queued job.
        long fid = once.getModel().getDataEntity().getLong("ysq_fid");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(fid, "ysq_rpa_job");
        System.out.println("== 保存的作业 ==");
        System.out.println("id=" + fid + " 作业号=" + saved.getString("ysq_job_no") + " 流程=" + saved.getString("ysq_proc_code")
            + " 状态=" + saved.getString("ysq_status") + " 执行机器人=" + saved.getString("ysq_exec_robots_no")
            + " 界面已关闭=" + once.isClosed());

        // 空闲机器人发送心跳
        Map<String, Object> headers = new HashMap<>();
        headers.put("commtoken", "token-r001");
        Map<String, Object> body = new HashMap<>();
        body.put("dataStatus", "free");
        // Builds the request as the platform would: the path, the commtoken header, a body with
        // dataStatus free, and no query string.
        Object answer = new RobotHeartApiPlugin().doCustomService(new WebApiContext("/app/ysq_rpamc/heart", headers, body, null));
        System.out.println("== 心跳应答 ==");
        System.out.println(JSON.toJSONString(answer));
        // Reloads the job to show its status after the heartbeat.
        System.out.println("作业状态=" + BusinessDataServiceHelper.loadSingle(fid, "ysq_rpa_job").getString("ysq_status"));
    }

    private static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Without params the form opens with no custom parameters.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        return Host.open(parameter);
    }
}
