/*
 * Runs process schedules immediately as an operation plugin. The validator rejects a row when its
 * process is missing, when its application license has expired, or when its process version is
 * missing. Inside the transaction, each selected schedule becomes a pending job that is saved and
 * remembered in savedJobs. Only after the transaction does afterExecuteOperationTransaction hand
 * each remembered job and its version change note to the job queue producer. buildOneJob copies
 * schedule, process and version fields into the job record.
 */
package ysq.rpac.rpamc.plugin.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

public class ScheduleBaritOpPlugin extends AbstractOperationServicePlugIn {
    private Log log = LogFactory.getLog(getClass());
    /**
     * Shared producer obtained once per plugin instance; jobs reach it only from
     * afterExecuteOperationTransaction.
     */
    private JobQueueProducer jobQueueProducer = JobQueueProducer.getInstance();

    // 事务中保存的任务及其变更说明，提交后再下发
    private final Map<RpaJobVO, String> savedJobs = new LinkedHashMap<>();
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("ysq_proc_fid");
        e.getFieldKeys().add("ysq_sch_name");
        e.getFieldKeys().add("ysq_proc_code");
        e.getFieldKeys().add("ysq_proc_ver");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                RowDataModel rowDataModel = new RowDataModel(this.entityKey, this.getValidateContext().getSubEntityType());
                for (ExtendedDataEntity data : dataEntities) {
                    // The row model's context is moved to each entity in turn before that row's
                    // checks run.
                    rowDataModel.setRowContext(data.getDataEntity());
                    boolean isOk = true;
                    // id and ysq_sch_name are read with toString, so each row needs both values
                    // present.
                    String schId = data.getValue("id").toString();
                    String schName = data.getValue("ysq_sch_name").toString();

                    // The process id is parsed from its text form into a Long before the existence
                    // check.
                    Long procId = Long.valueOf(data.getValue("ysq_proc_fid").toString());
                    //判断流程是否存在
                    if(!QueryServiceHelper.exists("ysq_rpa_process",procId)) {
                        this.addErrorMessage(data,String.format("调度：%s 对应的流程不存在，不能立即运行。",schName));
                        isOk = false;
                    }
                    // The schedule is reloaded from the database to read ysq_sch_type, which is
                    // not among the prepared fields.
                    DynamicObject schDb = BusinessDataServiceHelper.loadSingle(schId,"ysq_process_schedule");
                    //判断应用商店是否授权
                    if("standard".equals(schDb.getString("ysq_sch_type"))
                        && !LicenseUtils.checkStdAppLicense(schDb.getString("ysq_proc_code"))){
                        this.addErrorMessage(data,"应用许可已过期，请联系管理员。");
                        isOk = false;
                    }
                    // The version check runs only when the earlier checks passed, so a row missing
                    // its process or license gets no version message on top.
                    if(isOk) {
                        String procCode = data.getValue("ysq_proc_code").toString();
                        String procVer = data.getValue("ysq_proc_ver").toString();
                        // A version is matched by process code and version text together; for
                        // example, code P01 with version 1.2 must exist as a ysq_rpa_process_ver
                        // row holding both values.
                        QFilter[] procVerfilterArr = new QFilter[]{new QFilter("ysq_proc_code", "=", procCode),
                                new QFilter("ysq_proc_ver", "=", procVer)};
                        if(!QueryServiceHelper.exists("ysq_rpa_process_ver", procVerfilterArr)) {
                            this.addErrorMessage(data,String.format("流程：%s，版本：%s，不存在，不能立即运行。",procCode,procVer));
                        }
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // One timestamp is shared by all rows of this operation, so every job gets the same job
        // time, schedule time and job order.
        Date now = new Date();
        for (DynamicObject data : dataEntities) {
            Long id = data.getLong("id");
            // Rows are handled one at a time; a row whose schedule, process or version can't be
            // loaded is skipped and the rest still run.
            scheduleOne(id,now);
        }
    }

    /**
     * Builds and saves the job for one schedule; it is queued after the commit. If the schedule, process or version
     * cannot be loaded, the row is skipped with only a debug log, and no error reaches the user.
     */
    private void scheduleOne(Long id,Date now) {

        DynamicObject schDb = null;
        try {
            schDb = BusinessDataServiceHelper.loadSingle(id, "ysq_process_schedule");
        }catch (Exception e) {
            log.debug(e.getMessage());
            schDb = null;
        }
        if(null == schDb) {return;}

        // The process is found through the schedule's ysq_proc_fid, while the version is looked up
        // by the schedule's code and version text.
        Long procId = schDb.getLong("ysq_proc_fid");
        DynamicObject procDb = null;
        try {
            procDb = BusinessDataServiceHelper.loadSingle(procId,"ysq_rpa_process");
        }catch (Exception e) {
            log.debug(e.getMessage());
            procDb = null;
        }
        if(null == procDb) {return;}
        String procCode = schDb.getString("ysq_proc_code");
        String procVer = schDb.getString("ysq_proc_ver");
        QFilter[] procVerfilterArr = new QFilter[]{new QFilter("ysq_proc_code", "=",procCode),
                new QFilter("ysq_proc_ver", "=", procVer)};
        DynamicObject processVerDb = null;
        try {
            // selAllFileds supplies the selected properties; a null result ends the method just
            // like a load exception.
            processVerDb = BusinessDataServiceHelper.loadSingle("ysq_rpa_process_ver",
                    YsqProcessVerConstant.selAllFileds(),procVerfilterArr);
        }catch (Exception e) {
            log.debug(e.getMessage());
            processVerDb = null;
        }
        if(null == processVerDb) {return;}
        List<Long> ids = new ArrayList<>();
        // The current user's id is resolved through UserServiceHelper, and that id string is
        // passed as the jobType argument of buildOneJob.
        ids.add(RequestContext.get().getCurrUserId());
        // schType is fixed to "manager" and produceType to "manual_run" for every job this
        // operation creates.
        RpaJobVO job = buildOneJob(id,schDb,procDb,processVerDb,now,"manager","manual_run",
                UserServiceHelper.get(ids).get(0).get("id").toString());
        // Overrides the ysq_priority copied in buildOneJob, so immediate runs from this method are
        // always queued as "higher".
        job.setPriority("higher");
        job.setScheduleTime(now);
        String proChange = processVerDb.getString("ysq_pro_change");
        // The job is saved inside the operation transaction, and the generated id is written back
        // into the VO so the queued job carries its database id.
        Object[] jobs = SaveServiceHelper.save(new DynamicObject[]{job.buildDynamicObject()});
        DynamicObject jobd = (DynamicObject)jobs[0];
        job.setFid(jobd.getLong("id"));
        // Keyed by the VO, with the version's ysq_pro_change text as the value; the LinkedHashMap
        // keeps insertion order, so jobs are queued in row order.
        savedJobs.put(job,proChange);
    }

    /**
     * 事务提交后再下发到处理队列，回滚的任务不会留在队列中
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Each entry is passed as job and change note to addJob, in the order the rows were
        // scheduled.
        savedJobs.forEach(jobQueueProducer::addJob);
    }

    /**
     * Fills a new job from the schedule, process and version records. The run count starts at 1,
     * jobNo is a fresh random UUID, and jobOrder is the millisecond value of now, so jobs made
     * earlier get smaller order values.
     */
    private RpaJobVO buildOneJob(Long schId,DynamicObject scheduleDb,DynamicObject processDb,
                                 DynamicObject processVerDb,Date now,String schType,String produceType, String jobType) {
        RpaJobVO job = new RpaJobVO();

        job.setWorkStatus(processDb.getString("ysq_work_status"));
        job.setScheduleFId(schId);
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(now.getTime());
        job.setSchName(scheduleDb.getString("ysq_sch_name"));
        job.setProduceType(produceType);

        job.setExecRobotsNo(scheduleDb.getString("ysq_exec_robots_no_tag"));
        job.setExecRobotsNames(scheduleDb.getString("ysq_exec_robots_names_tag"));
        job.setExecRobotsAlias(scheduleDb.getString("ysq_exec_robots_alias"));
        job.setProcFid(processDb.getLong("id"));
        job.setProcCode(processDb.getString("ysq_proc_code"));

        job.setProcName(processDb.getString("ysq_proc_name"));
        job.setProcFile(processVerDb.getString("ysq_proc_file"));
        job.setProcVer(processVerDb.getString("ysq_proc_ver"));
        job.setPublishTime(processVerDb.getDate("ysq_publish_time"));

        // The process must carry an org reference; its id becomes the job's org id.
        DynamicObject orgInfo = processDb.getDynamicObject("org");
        Long orgId = orgInfo.getLong("id");
        job.setOrgId(orgId);

        job.setDeveloperUserFid(processDb.getLong("ysq_dev_user_fid"));
        job.setDeveloperUserAlias(processDb.getString("ysq_dev_user_alias"));
        job.setJobTime(now);
        // Every job built here starts in PENDING status.
        job.setStatus(RpaJobStatusEnums.PENDING.getCode());

        job.setExecRobotsAlias(scheduleDb.getString("ysq_exec_robots_alias"));
        // Timeouts, manual minutes, auto stop time and retry count are copied as integers from the
        // schedule unchanged.
        job.setPendingTimeout(scheduleDb.getInt("ysq_pending_timeout"));
        job.setRunningTimeout(scheduleDb.getInt("ysq_running_timeout"));
        job.setProcHandDoMin(scheduleDb.getInt("ysq_hand_do_min"));
        job.setAutoStopTime(scheduleDb.getInt("ysq_auto_stop_time"));

        job.setFailTryTimes(scheduleDb.getInt("ysq_fail_try_times"));
        job.setRunTimes(1);
        job.setParameter(scheduleDb.getString("ysq_sch_param_tag"));
        job.setPriority(scheduleDb.getString("ysq_priority"));
        job.setJobType(jobType);
        job.setSchType(schType);

        job.setProcVerDesc(processDb.getString("ysq_proc_desc"));
        job.setStudioVer(processDb.getString("ysq_studio_ver"));
        job.setComJobType(processDb.getString("ysq_proc_type"));

        return job;
    }

}
