/*
 * Applies job status changes and remembers, per job number, the last status submitted in a single
 * shared map. Both submit methods record the status first, then write it to the job rows with the
 * given id, and remove cancelled jobs from the job queue. The manual variant rejects a job that
 * already has an entry, while the other overwrites it. Nothing in this class removes entries, so a
 * recorded job number stays recorded for the life of the instance.
 */
package ysq.rpac.rpamc.common.status.job.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;

/**
 * 任务状态修改：记住每个任务已提交的状态修改（任务编号 -> 状态），
 * 提交时写入任务行，取消的任务移出任务队列
 */
public class JobStatusCache {

    private static final Log log = LogFactory.getLog(JobStatusCache.class);

    private static final JobStatusCache INSTANCE = new JobStatusCache();

    /**
     * Keyed by job number, not id. The concurrent map makes putIfAbsent atomic, so two
     * simultaneous manual submits for one job cannot both pass.
     */
    private final Map<String, String> submitted = new ConcurrentHashMap<>();

    private JobStatusCache() {
    }

    public static JobStatusCache getInstance() {
        return INSTANCE;
    }

    /**
     * 任务的状态修改是否已提交
     * @param jobId 任务id
     * @param jobNo 任务编号
     * @param status 任务当前状态
     * @param callerClassName 调用方
     * @return true 已提交过修改
     */
    public boolean handChacheStatusCheck(Long jobId, String jobNo, String status, String callerClassName) {
        // Only jobNo is consulted; the id, status and caller are ignored.
        return submitted.containsKey(jobNo);
    }

    /**
     * 手动提交状态修改，同一任务已提交过时拒绝
     * @param jobId 任务id
     * @param jobNo 任务编号
     * @param status 新状态
     * @param callerClassName 调用方
     */
    public void handChacheStatus(Long jobId, String jobNo, String status, String callerClassName) {
        // The entry is recorded before the row is written. If apply then fails, the job still
        // counts as submitted and a retry is rejected.
        if (submitted.putIfAbsent(jobNo, status) != null) {
            throw new KDException("任务：" + jobNo + " 的状态修改已提交，请勿重复提交。");
        }
        apply(jobId, jobNo, status, callerClassName);
    }

    /**
     * 提交状态修改
     * @param jobId 任务id
     * @param jobNo 任务编号
     * @param status 新状态
     * @param callerClassName 调用方
     */
    public void chacheStatus(Long jobId, String jobNo, String status, String callerClassName) {
        // Overwrites any earlier entry and always applies, so after this call a manual submit for
        // the same job is rejected.
        submitted.put(jobNo, status);
        apply(jobId, jobNo, status, callerClassName);
    }

    /**
     * 把状态写入任务行，取消的任务移出队列
     */
    private void apply(Long jobId, String jobNo, String status, String callerClassName) {
        // Rows are found by jobId, while the queue and the log use jobNo, so both arguments must
        // name the same job.
        DynamicObject[] jobs = BusinessDataServiceHelper.load("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(),
                new QFilter[]{new QFilter("id", "=", jobId)});
        for (DynamicObject job : jobs) {
            job.set("ysq_status", status);
            SaveServiceHelper.update(job);
        }
        // Only CANCELLED removes the job from the queue; other statuses leave the queue as it is.
        if (RpaJobStatusEnums.CANCELLED.getCode().equals(status)) {
            JobQueueProducer.getInstance().removeJob(jobNo);
        }
        log.info(callerClassName + " 修改任务：" + jobNo + " 的状态为：" + status);
    }
}
