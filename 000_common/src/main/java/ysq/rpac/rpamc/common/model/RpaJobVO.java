/*
 * Carries one RPA job from creation through queueing: producers fill it through setters,
 * buildDynamicObject turns it into a new ysq_rpa_job data object for saving, and JobQueueProducer
 * orders it by priority and jobOrder until a robot claims it. proChange is never written by
 * buildDynamicObject; JobQueueProducer.addJob sets it so the change note travels with the queued
 * job. Most fields map one-to-one to a column, while the parameter and robot list and names go to
 * _tag columns.
 */
package ysq.rpac.rpamc.common.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * RPA任务（ysq_rpa_job），由调度、立即运行生成，进入任务队列后由空闲机器人领取
 */
public class RpaJobVO {
    /** 任务id（保存后的 ysq_rpa_job 行id） */
    private Long fid;
    /** 任务编号 */
    private String jobNo;
    /** 任务状态 */
    private String status;
    /** 生成时间 */
    private Date jobTime;
    /** 任务排序，生成时刻的毫秒数 */
    private long jobOrder;
    /** 优先级：higher、high、middle、low、lower */
    private String priority;
    /** 生成类型 */
    private String produceType;
    /** 任务类型（生成任务的用户id） */
    private String jobType;
    /** 调度类型 */
    private String schType;
    /** 任务分级（流程类型，如 standard） */
    private String comJobType;
    /** 调度计划id */
    private Long scheduleFId;
    /** 调度计划名称 */
    private String schName;
    /** 调度时间 */
    private Date scheduleTime;
    /** 流程工作状态 */
    private String workStatus;
    /** 流程id */
    private long procFid;
    /** 流程编码 */
    private String procCode;
    /** 流程名称 */
    private String procName;
    /** 流程包文件 */
    private String procFile;
    /** 流程版本 */
    private String procVer;
    /** 流程描述 */
    private String procVerDesc;
    /** 版本发布时间 */
    private Date publishTime;
    /** Studio版本 */
    private String studioVer;
    /** 版本变更说明（入队时带上） */
    private String proChange;
    /** 流程控制组织id */
    private Long orgId;
    /** 开发人员id */
    private long developerUserFid;
    /** 开发人员名称 */
    private String developerUserAlias;
    /** 运行参数（存储形式，见 IsearchFileUtils.paramsBase64） */
    private String parameter;
    /** 执行机器人：范围代码或 "-编号-,-编号-" 列表 */
    private String execRobotsNo;
    /** 执行机器人名称 */
    private String execRobotsNames;
    /** 执行机器人别名 */
    private String execRobotsAlias;
    /** 等待超时时间 */
    private int pendingTimeout;
    /** 运行超时时间 */
    private int runningTimeout;
    /** 人工处置时间 */
    private Integer procHandDoMin;
    /** 自动停止时间 */
    private int autoStopTime;
    /** 失败重试次数 */
    private int failTryTimes;
    /** 运行次数 */
    private int runTimes;

    /**
     * 按本任务的字段构建一条新的 ysq_rpa_job 数据（fid 有值时作为其id）
     * @return 待保存的任务对象
     */
    public DynamicObject buildDynamicObject() {
        // Starts from a fresh, unsaved ysq_rpa_job object, so any column not set below keeps the
        // entity default.
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_job");
        // A fid is copied into id only when it is non-null, so a job that already has a saved id
        // carries it, and one without keeps the new object's own id.
        if (fid != null) {
            job.set("id", fid);
        }
        job.set("ysq_job_no", jobNo);
        job.set("ysq_status", status);
        job.set("ysq_job_time", jobTime);
        // jobOrder is the tie-breaker after priority in the job queue, so two jobs with equal
        // priority leave the queue in ascending order of this number.
        job.set("ysq_job_order", jobOrder);
        job.set("ysq_priority", priority);
        job.set("ysq_produce_type", produceType);
        job.set("ysq_job_type", jobType);
        job.set("ysq_sch_type", schType);
        job.set("ysq_com_job_type", comJobType);
        // With a null schedule id, ysq_sch_fid is left unset instead of receiving null.
        if (scheduleFId != null) {
            job.set("ysq_sch_fid", scheduleFId);
        }
        job.set("ysq_sch_name", schName);
        job.set("ysq_schedule_time", scheduleTime);
        job.set("ysq_work_status", workStatus);
        // procFid is a primitive, so a job whose process id was never set writes 0 here.
        job.set("ysq_proc_fid", procFid);
        job.set("ysq_proc_code", procCode);
        job.set("ysq_proc_name", procName);
        job.set("ysq_proc_file", procFile);
        job.set("ysq_proc_ver", procVer);
        job.set("ysq_proc_ver_desc", procVerDesc);
        job.set("ysq_publish_time", publishTime);
        job.set("ysq_studio_ver", studioVer);
        // As with the schedule id, org is written only when an org id exists.
        if (orgId != null) {
            job.set("org", orgId);
        }
        job.set("ysq_dev_user_fid", developerUserFid);
        job.set("ysq_dev_user_alias", developerUserAlias);
        // The parameter, robot list and robot names go to the _tag columns; this method leaves
        // ysq_sch_param, ysq_exec_robots_no and ysq_exec_robots_names unset.
        job.set("ysq_sch_param_tag", parameter);
        job.set("ysq_exec_robots_no_tag", execRobotsNo);
        job.set("ysq_exec_robots_names_tag", execRobotsNames);
        // The alias has no _tag column and goes to the plain one.
        job.set("ysq_exec_robots_alias", execRobotsAlias);
        // These int settings and counts write 0 when never set, since primitives cannot be null.
        job.set("ysq_pending_timeout", pendingTimeout);
        job.set("ysq_running_timeout", runningTimeout);
        // The nullable hand-do minutes become 0 when null rather than being skipped like the
        // nullable ids above.
        job.set("ysq_hand_do_min", procHandDoMin == null ? 0 : procHandDoMin);
        job.set("ysq_auto_stop_time", autoStopTime);
        job.set("ysq_fail_try_times", failTryTimes);
        job.set("ysq_run_times", runTimes);
        // Nothing is persisted here; the caller saves the returned object.
        return job;
    }

    /**
     * Null until set; buildDynamicObject copies it into id only when it is non-null.
     */
    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    /**
     * JobQueueProducer.removeJob calls equals on this value for each queued job, so a queued job
     * needs a non-null job number.
     */
    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getJobTime() {
        return jobTime;
    }

    public void setJobTime(Date jobTime) {
        this.jobTime = jobTime;
    }

    /**
     * Read by the queue comparator as the second sort key after priority rank.
     */
    public long getJobOrder() {
        return jobOrder;
    }

    public void setJobOrder(long jobOrder) {
        this.jobOrder = jobOrder;
    }

    /**
     * The queue ranks higher, high, middle, low and lower in that order, and treats null or any
     * other text as middle.
     */
    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getProduceType() {
        return produceType;
    }

    public void setProduceType(String produceType) {
        this.produceType = produceType;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getSchType() {
        return schType;
    }

    public void setSchType(String schType) {
        this.schType = schType;
    }

    public String getComJobType() {
        return comJobType;
    }

    public void setComJobType(String comJobType) {
        this.comJobType = comJobType;
    }

    /**
     * Nullable; a null id leaves ysq_sch_fid unset when the job is built.
     */
    public Long getScheduleFId() {
        return scheduleFId;
    }

    public void setScheduleFId(Long scheduleFId) {
        this.scheduleFId = scheduleFId;
    }

    public String getSchName() {
        return schName;
    }

    public void setSchName(String schName) {
        this.schName = schName;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public long getProcFid() {
        return procFid;
    }

    /**
     * A primitive, so an unset process id reads and saves as 0.
     */
    public void setProcFid(long procFid) {
        this.procFid = procFid;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getProcFile() {
        return procFile;
    }

    public void setProcFile(String procFile) {
        this.procFile = procFile;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getProcVerDesc() {
        return procVerDesc;
    }

    public void setProcVerDesc(String procVerDesc) {
        this.procVerDesc = procVerDesc;
    }

    public Date getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Date publishTime) {
        this.publishTime = publishTime;
    }

    public String getStudioVer() {
        return studioVer;
    }

    public void setStudioVer(String studioVer) {
        this.studioVer = studioVer;
    }

    public String getProChange() {
        return proChange;
    }

    /**
     * JobQueueProducer.addJob overwrites this value each time the job is queued, replacing any
     * value set earlier.
     */
    public void setProChange(String proChange) {
        this.proChange = proChange;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Nullable; a null org id leaves the org column unset when the job is built.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public long getDeveloperUserFid() {
        return developerUserFid;
    }

    /**
     * A primitive, so an unset developer id saves as 0.
     */
    public void setDeveloperUserFid(long developerUserFid) {
        this.developerUserFid = developerUserFid;
    }

    public String getDeveloperUserAlias() {
        return developerUserAlias;
    }

    public void setDeveloperUserAlias(String developerUserAlias) {
        this.developerUserAlias = developerUserAlias;
    }

    public String getParameter() {
        return parameter;
    }

    /**
     * Stored as given, with no encoding here, and written to ysq_sch_param_tag.
     */
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getExecRobotsNo() {
        return execRobotsNo;
    }

    /**
     * Holds a range code or a "-number-,-number-" list as given, with no parsing, and is written
     * to ysq_exec_robots_no_tag.
     */
    public void setExecRobotsNo(String execRobotsNo) {
        this.execRobotsNo = execRobotsNo;
    }

    public String getExecRobotsNames() {
        return execRobotsNames;
    }

    public void setExecRobotsNames(String execRobotsNames) {
        this.execRobotsNames = execRobotsNames;
    }

    public String getExecRobotsAlias() {
        return execRobotsAlias;
    }

    public void setExecRobotsAlias(String execRobotsAlias) {
        this.execRobotsAlias = execRobotsAlias;
    }

    public int getPendingTimeout() {
        return pendingTimeout;
    }

    public void setPendingTimeout(int pendingTimeout) {
        this.pendingTimeout = pendingTimeout;
    }

    public int getRunningTimeout() {
        return runningTimeout;
    }

    public void setRunningTimeout(int runningTimeout) {
        this.runningTimeout = runningTimeout;
    }

    public Integer getProcHandDoMin() {
        return procHandDoMin;
    }

    /**
     * Accepts null, which buildDynamicObject writes as 0.
     */
    public void setProcHandDoMin(Integer procHandDoMin) {
        this.procHandDoMin = procHandDoMin;
    }

    public int getAutoStopTime() {
        return autoStopTime;
    }

    /**
     * Saved as 0 when never set, like the other int settings.
     */
    public void setAutoStopTime(int autoStopTime) {
        this.autoStopTime = autoStopTime;
    }

    public int getFailTryTimes() {
        return failTryTimes;
    }

    public void setFailTryTimes(int failTryTimes) {
        this.failTryTimes = failTryTimes;
    }

    public int getRunTimes() {
        return runTimes;
    }

    public void setRunTimes(int runTimes) {
        this.runTimes = runTimes;
    }
}
