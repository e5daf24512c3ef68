/*
 * Turns each selected row into one manually started RPA job. A validator re-reads the process by
 * code and checks that its current version exists, attaching errors to rows that fail.
 * beginOperationTransaction then builds, inside the transaction, a job from the process and
 * version records plus the form's fields. It saves the job under the row's ysq_fid and records it
 * with the version's change note in savedJobs. afterExecuteOperationTransaction passes each entry
 * of that map to JobQueueProducer, so the map is the only state carried from the transaction phase
 * to the queueing phase.
 */
package ysq.rpac.rpamc.plugin.app;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

/**
 * 立即运行
 */
public class AppSchOneOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Operation behind "立即运行". The validator rejects rows whose process or current process version
     * is missing. Each row that passes is saved as a pending job and pushed onto the job queue once
     * the transaction is committed.
     */
    private Log log = LogFactory.getLog(getClass());
    private static final String YSQ_SCH_PARAM = "ysq_sch_param";
    private static final String YSQ_APP_NAME = "ysq_app_name";

    /**
     * Producer instance obtained once per plugin object; afterExecuteOperationTransaction hands it
     * every job recorded in savedJobs.
     */
    private JobQueueProducer jobQueueProducer = JobQueueProducer.getInstance();

    // 事务中保存的任务及其变更说明，提交后再下发
    private final Map<RpaJobVO, String> savedJobs = new LinkedHashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator runs over all rows and only attaches messages, so a row that
        // fails does not stop the other rows from being checked.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity data : dataEntities) {
                    String procCode = (String) data.getValue("ysq_proc_code");
                    String procName = (String) data.getValue(YSQ_APP_NAME);
                    QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
                    // Only ysq_proc_ver is loaded, because the process's current version is all
                    // the next query needs; a code with no process record gives null.
                    DynamicObject procObject = QueryServiceHelper.queryOne("ysq_rpa_process", "ysq_proc_ver", new QFilter[]{procCodeFilter});
                    if (procObject == null) {
                        this.addErrorMessage(data, String.format("流程不存在，不能调度一次。"));
                    } else {
                        String procVer = procObject.getString("ysq_proc_ver");
                        // The exists check combines this filter with the code filter, so a version
                        // number that exists only under another process code still fails.
                        QFilter procVerFilter = new QFilter("ysq_proc_ver", "=", procVer);
                        // 校验流程版本是否存在
                        boolean verExist = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[]{procCodeFilter, procVerFilter});
                        if (!verExist) {
                            this.addErrorMessage(data, String.format("流程：%s，版本：%s，不存在，不能立即运行。", procName, procVer));
                        }
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Each row is scheduled on its own inside the operation's transaction.
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject data : dataEntities) {
            scheduleOne(data);
        }
    }

    /**
     * 立即调度
     *
     * @param data
     */
    private void scheduleOne(DynamicObject data) {
        // get form info
        Long fid = data.getLong("ysq_fid");
        String procParam = data.getString("ysq_sch_param_tag");
        String procCode = data.getString("ysq_proc_code");
        String robotSel = data.getString("ysq_robots_sel");
        String robotsNoSel = data.getString("ysq_exec_robots_no_sel");

        // 获取流程基础信息
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        // Same lookup as in the validator, but it loads all the process fields buildOneJob needs.
        // If the record is missing here, the row is skipped without a message and nothing is saved
        // or queued.
        DynamicObject procDB = QueryServiceHelper.queryOne("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{procCodeFilter});
        if (null == procDB) {
            return;
        }
        String procVer = procDB.getString("ysq_proc_ver");
        QFilter procVerFilter = new QFilter("ysq_proc_ver", "=", procVer);
        // 获取流程版本业务数据
        DynamicObject procVerDB = QueryServiceHelper.queryOne("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{procCodeFilter, procVerFilter});
        // A missing version also skips the row without a message.
        if (null == procVerDB) {
            return;
        }
        // One timestamp is used for the job time, the schedule time and the job order, so all
        // three agree for this job.
        Date now = new Date();
        List<Long> ids = new ArrayList<>();
        // The current user's id is looked up, and the id read back from that user record is passed
        // as the last argument to buildOneJob.
        ids.add(RequestContext.get().getCurrUserId());
        RpaJobVO job = new RpaJobVO();
        // buildOneJob leaves priority, schedule time, parameter and robots unset, so they are
        // filled in on the following lines.
        job = buildOneJob(job, procDB, procVerDB, now, "manager", "manual_run", UserServiceHelper.get(ids).get(0).get("id").toString());
        job.setPriority("higher");
        job.setScheduleTime(now);
        // By save time the form has replaced ysq_sch_param_tag with the result of
        // ParamServiceHelper.getJobParamFile.
        job.setParameter(procParam);
        // 执行机器人处理
        if (RobotRangeEnums.DEFAULT.getCode().equals(robotsNoSel)) {
            job.setExecRobotsNo(robotsNoSel);
        } else {
            StringBuilder robots = new StringBuilder();
            // Each non-blank number is wrapped in dashes and followed by a comma. For example,
            // "R1,,R2" builds "-R1-,-R2-,", and removing the trailing comma gives "-R1-,-R2-".
            String[] split = robotSel.split(",");
            for (String robotNo : split) {
                if (StringUtils.isNotBlank(robotNo)) {
                    robots.append("-");
                    robots.append(robotNo);
                    robots.append("-");
                    robots.append(",");
                }
            }
            // 去掉末尾的逗号；未选机器人时执行机器人为空，任意机器人均可执行
            if (robots.length() > 0) {
                robots.deleteCharAt(robots.length() - 1);
            }
            job.setExecRobotsNo(robots.toString());
        }
        String proChange = procVerDB.getString("ysq_pro_change");
        // The entity built from the job gets its id overwritten with fid, the id the form
        // generated, so the saved record and the queued job share that id.
        DynamicObject object = job.buildDynamicObject();
        object.set("id", fid);
        SaveServiceHelper.save(new DynamicObject[]{object});
        job.setFid(fid);
        // 事务提交后下发到处理队列
        savedJobs.put(job, proChange);
    }

    /**
     * 事务提交后再下发到处理队列，回滚的任务不会留在队列中
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // LinkedHashMap keeps insertion order, so jobs are queued in the order their rows were
        // scheduled, each with its version's change note as the second argument.
        savedJobs.forEach(jobQueueProducer::addJob);
    }

    /**
     * Copies process fields (status, code, name, org, developer, description, studio version,
     * type) and version fields (file, version, publish time) onto the given job. It sets the
     * status to pending, with zero timeouts and retries and one run, and returns the same
     * instance.
     */
    private RpaJobVO buildOneJob(
            RpaJobVO job,
            DynamicObject processDb,
            DynamicObject processVerDb,
            Date now,
            String schType,
            String produceType,
            String jobType) {
        job.setWorkStatus(processDb.getString("ysq_work_status"));
        // 设置其他属性
        job.setJobNo(UUID.randomUUID().toString());
        // The job order is the millisecond value of now, so a job created later gets a larger
        // order value.
        job.setJobOrder(now.getTime());
        job.setProduceType(produceType);
        job.setProcFid(processDb.getLong("id"));
        job.setProcCode(processDb.getString("ysq_proc_code"));
        job.setProcName(processDb.getString("ysq_proc_name"));
        job.setProcFile(processVerDb.getString("ysq_proc_file"));
        job.setProcVer(processVerDb.getString("ysq_proc_ver"));
        job.setPublishTime(processVerDb.getDate("ysq_publish_time"));
        job.setOrgId(processDb.getLong("org"));
        job.setDeveloperUserFid(processDb.getLong("ysq_dev_user_fid"));
        job.setDeveloperUserAlias(processDb.getString("ysq_dev_user_alias"));
        job.setJobTime(now);
        job.setStatus(RpaJobStatusEnums.PENDING.getCode());
        job.setPendingTimeout(0);
        job.setRunningTimeout(0);
        job.setProcHandDoMin(null);
        job.setAutoStopTime(0);
        job.setFailTryTimes(0);
        job.setRunTimes(1);
        job.setJobType(jobType);
        job.setSchType(schType);
        // The version description comes from the process record's ysq_proc_desc, not from the
        // version record.
        job.setProcVerDesc(processDb.getString("ysq_proc_desc"));
        job.setStudioVer(processDb.getString("ysq_studio_ver"));
        job.setComJobType(processDb.getString("ysq_proc_type"));
        return job;
    }

    /**
     * Returns null for null, empty or whitespace-only text; otherwise returns the result of
     * IsearchFileUtils.paramsBase64.
     */
    private String disposeParam(String param) {

        if (StringUtils.isNotBlank(param)) {
            return IsearchFileUtils.paramsBase64(param);
        }
        return null;
    }

}
