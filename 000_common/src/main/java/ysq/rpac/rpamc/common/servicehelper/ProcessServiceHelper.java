/*
 * Maintains process records and keeps schedules in step with them. checkProcName guards names
 * across process codes. saveProcess takes the manifest map from IsearchFileUtils.readIpkgFile and
 * creates or updates the ysq_rpa_process row for its code. It moves the package attachment onto
 * that row, then creates or updates the ysq_rpa_process_ver row for that code and version.
 * checkProcExistAndStartSchedule matches enabled schedules against existing processes and
 * registered scheduler jobs through ScheduleUtils.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * 流程服务
 */
public class ProcessServiceHelper {

    /**
     * 流程名称是否已被占用：编码已存在时，看其他编码的流程是否用了该名称；
     * 编码不存在时，看任一流程是否用了该名称
     * @param procCode 流程编码
     * @param procName 流程名称
     * @return true 名称已被占用
     */
    public static boolean checkProcName(String procCode, String procName) {
        // Example: a process with code P1 is named "Sales". Checking (P1, "Sales") finds only P1
        // using the name and returns false, so re-uploading a process keeps its name. Checking
        // (P2, "Sales") with P2 unknown returns true.
        QFilter nameFilter = new QFilter("ysq_proc_name", "=", procName);
        QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
        if (QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{codeFilter})) {
            return QueryServiceHelper.exists("ysq_rpa_process",
                    new QFilter[]{nameFilter, new QFilter("ysq_proc_code", "!=", procCode)});
        }
        return QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{nameFilter});
    }

    /**
     * 保存上传的流程包：流程（ysq_rpa_process，编码已存在时更新为新版本）及其版本（ysq_rpa_process_ver）
     * @param ipkgMap 流程包内容（IsearchFileUtils.readIpkgFile）
     * @param procId 新流程的id
     * @param fileName 流程包文件名，流程的 ysq_proc_file 为 /doc/ipkg/文件名
     * @param url 流程包的下载地址，存为版本的 ysq_proc_file（随任务下发给机器人）
     */
    public static void saveProcess(Map<String, Object> ipkgMap, long procId, String fileName,
                                   String url) {
        // Checks run in order: a missing map or code fails first, then a missing name or version.
        // str turns absent keys into "", so they count as blank.
        if (ipkgMap == null || StringUtils.isBlank(str(ipkgMap, "proCode"))) {
            throw new KDException("流程包解析失败，请上传合法的流程包。");
        }
        String procCode = str(ipkgMap, "proCode");
        String procVer = str(ipkgMap, "proVersion");
        if (StringUtils.isBlank(str(ipkgMap, "proName")) || StringUtils.isBlank(procVer)) {
            throw new KDException("流程包缺少流程名称或流程版本。");
        }
        QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // Only the first row with this code is used. With none, a new process is built with id
        // procId.
        DynamicObject[] procs = BusinessDataServiceHelper.load("ysq_rpa_process",
                YsqProcessConstant.selAllFileds(), new QFilter[]{codeFilter});
        DynamicObject proc = procs.length > 0 ? procs[0] : newProcess(procId, procCode, userId);
        // 编码已存在时流程保留原id，其附件换为本次上传在 procId 下的流程包
        if (proc.getLong("id") != procId) {
            // Every attachment on the existing row's panel is removed first, then those found
            // under procId are copied over. If none were uploaded under procId, the existing row
            // is left with no package attachment.
            for (Map<String, Object> old : AttachmentServiceHelper.getAttachments("ysq_rpa_process",
                    proc.getLong("id"), "attachmentpanel")) {
                AttachmentServiceHelper.remove("ysq_rpa_process", proc.getLong("id"), String.valueOf(old.get("uid")));
            }
            AttachmentServiceHelper.upload("ysq_rpa_process", proc.getLong("id"), "attachmentpanel",
                    AttachmentServiceHelper.getAttachments("ysq_rpa_process", procId, "attachmentpanel"));
        }
        // These fields are overwritten on each upload, so the process shows the latest package. A
        // missing description or parameter template becomes "".
        proc.set("ysq_proc_name", str(ipkgMap, "proName"));
        proc.set("ysq_proc_ver", procVer);
        proc.set("ysq_proc_desc", str(ipkgMap, "proDesc"));
        proc.set("ysq_param_tag", str(ipkgMap, "Inputs"));
        proc.set("ysq_studio_ver", str(ipkgMap, "proStudio"));
        // The process keeps a path built from the file name, while the version row below keeps the
        // download url.
        proc.set("ysq_proc_file", "/doc/ipkg/" + fileName);
        proc.set("ysq_publish_time", now);
        // The saved object replaces proc, so the version row links to the stored id.
        proc = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{proc})[0];

        // Version rows are keyed by code and version. Re-uploading the same version overwrites
        // that row's file, md5, change note, publish time and creator instead of adding a row.
        QFilter verFilter = new QFilter("ysq_proc_ver", "=", procVer);
        DynamicObject[] vers = BusinessDataServiceHelper.load("ysq_rpa_process_ver",
                YsqProcessVerConstant.selAllFileds(), new QFilter[]{codeFilter, verFilter});
        DynamicObject ver = vers.length > 0 ? vers[0]
                : BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process_ver");
        ver.set("ysq_proc_fid", proc.getLong("id"));
        ver.set("ysq_proc_code", procCode);
        ver.set("ysq_proc_ver", procVer);
        ver.set("ysq_proc_file", url);
        ver.set("ysq_publish_time", now);
        ver.set("ysq_pro_change", str(ipkgMap, "proChange"));
        ver.set("ysq_main_py_md5", str(ipkgMap, "mainPyMd5"));
        ver.set("creator", userId);
        SaveServiceHelper.save(new DynamicObject[]{ver});
    }

    /**
     * 首页加载时检查调度：流程已不存在的调度停用并删除其调度作业；启用的调度确保已登记调度作业与计划
     * @param action 动作，仅 "start" 时执行
     */
    public static void checkProcExistAndStartSchedule(String action) {
        // Any other action, including null, does nothing.
        if (!"start".equals(action)) {
            return;
        }
        // Only schedules with status "yes" are checked.
        DynamicObject[] schedules = BusinessDataServiceHelper.load("ysq_process_schedule",
                YsqScheduleConstant.selAllFileds(), new QFilter[]{new QFilter("ysq_status", "=", "yes")});
        for (DynamicObject sch : schedules) {
            long jobId = sch.getLong("ysq_kd_jobid");
            // When a schedule's process code no longer exists, its scheduler job and plan are
            // deleted and the schedule is switched to "no", so it is not checked again.
            if (!QueryServiceHelper.exists("ysq_rpa_process",
                    new QFilter[]{new QFilter("ysq_proc_code", "=", sch.getString("ysq_proc_code"))})) {
                ScheduleUtils.delTaskJob(String.valueOf(jobId), String.valueOf(sch.getLong("ysq_kd_planid")));
                sch.set("ysq_status", "no");
                SaveServiceHelper.update(sch);
            } else if (!ScheduleUtils.hasTaskJob(jobId)) {
                String[] ids = ScheduleUtils.addTaskJob(sch.getLong("id"), sch.getDate("ysq_start_time"),
                        sch.getDate("ysq_end_time"), sch.getString("ysq_schedule_expre"),
                        sch.getString("ysq_sch_name"));
                // addTaskJob's result is read as job id, then plan id. Both are saved so the next
                // check and any later deletion use the new ids.
                sch.set("ysq_kd_jobid", Long.valueOf(ids[0]));
                sch.set("ysq_kd_planid", Long.valueOf(ids[1]));
                SaveServiceHelper.update(sch);
            }
        }
    }

    /**
     * 新建流程：自定义流程，创建人、开发人员为当前用户，组织为其所在部门
     */
    private static DynamicObject newProcess(long procId, String procCode, long userId) {
        DynamicObject proc = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
        // Setting the id to procId ties the new row to attachments already uploaded under that id.
        proc.set("id", procId);
        proc.set("ysq_proc_code", procCode);
        proc.set("ysq_proc_type", "custom");
        proc.set("creator", userId);
        proc.set("org", UserUtils.getDptId());
        proc.set("ysq_dev_user_fid", userId);
        List<Map<String, Object>> users = UserServiceHelper.get(Collections.singletonList(userId));
        // An unknown user leaves the developer alias as "".
        proc.set("ysq_dev_user_alias", users.isEmpty() ? "" : String.valueOf(users.get(0).get("name")));
        return proc;
    }

    /**
     * Absent or null values read as "", so callers never get null.
     */
    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }
}
