/*
 * Keeps one in-memory list of waiting jobs, shared through the single instance and kept sorted by
 * priority and then by job order. addJob inserts each job at its sorted place, pollJob removes and
 * returns the first job a caller's test accepts, and removeJob drops jobs by number. All three
 * synchronize on the instance, so their changes to the list never interleave.
 */
package ysq.rpac.rpamc.common.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import ysq.rpac.rpamc.common.model.RpaJobVO;

/**
 * 任务队列：进程内存放已保存、等待运行的任务，按优先级（高在前）再按任务排序（早在前）排列，
 * 空闲机器人心跳时从队首领取其可执行的任务
 */
public class JobQueueProducer {

    private static final JobQueueProducer INSTANCE = new JobQueueProducer();

    /** 优先级由高到低，未知的优先级按 middle 处理 */
    private static final List<String> PRIORITIES =
            Arrays.asList("higher", "high", "middle", "low", "lower");

    /**
     * Ranks by priority first (higher is 0, lower is 4), then by jobOrder ascending: a high job
     * (rank 1) with order 500 sorts before a middle job (rank 2) with order 100.
     */
    private static final Comparator<RpaJobVO> ORDER = Comparator
            .comparingInt((RpaJobVO job) -> rank(job.getPriority()))
            .thenComparingLong(RpaJobVO::getJobOrder);

    private final List<RpaJobVO> queue = new ArrayList<>();

    private JobQueueProducer() {
    }

    public static JobQueueProducer getInstance() {
        return INSTANCE;
    }

    /**
     * 任务入队（同优先级同排序的任务按入队先后）
     * @param job 已保存的等待任务
     * @param proChange 流程版本变更说明，随任务下发
     */
    public synchronized void addJob(RpaJobVO job, String proChange) {
        job.setProChange(proChange);
        int i = 0;
        // Skips every job that compares less or equal, so a newcomer lands after jobs with the
        // same rank and order, and the list stays sorted without a full re-sort.
        while (i < queue.size() && ORDER.compare(queue.get(i), job) <= 0) {
            i++;
        }
        queue.add(i, job);
    }

    /**
     * 取出队列中第一个满足条件的任务
     * @param canRun 条件
     * @return 任务，没有时为 null
     */
    public synchronized RpaJobVO pollJob(Predicate<RpaJobVO> canRun) {
        // Scanning from the head means the job returned is the best-ranked, earliest one the test
        // accepts; rejected jobs keep their places.
        for (Iterator<RpaJobVO> it = queue.iterator(); it.hasNext(); ) {
            RpaJobVO job = it.next();
            if (canRun.test(job)) {
                it.remove();
                return job;
            }
        }
        return null;
    }

    /**
     * 从队列中移除任务
     * @param jobNo 任务编号
     */
    public synchronized void removeJob(String jobNo) {
        queue.removeIf(job -> job.getJobNo().equals(jobNo));
    }

    private static int rank(String priority) {
        int rank = PRIORITIES.indexOf(priority);
        // An unknown or null priority gets middle's rank 2.
        return rank < 0 ? PRIORITIES.indexOf("middle") : rank;
    }
}
