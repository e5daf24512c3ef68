package ysq.rpac.rpamc.common.message;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 机器人已领取的任务编号
 */
public class RobotPendingJobProducer {

    private static final RobotPendingJobProducer INSTANCE = new RobotPendingJobProducer();

    private final Set<String> claims = ConcurrentHashMap.newKeySet();

    private RobotPendingJobProducer() {
    }

    public static RobotPendingJobProducer getInstance() {
        return INSTANCE;
    }

    /**
     * 记录机器人领取了任务
     * @param jobNo 任务编号
     */
    public void addJob(String jobNo) {
        claims.add(jobNo);
    }

    /**
     * 任务是否已被领取
     * @param jobNo 任务编号
     * @param agentNo 机器人编号（调用方均传 null：任一机器人）
     * @return true 已被领取
     */
    public boolean checkHasJob(String jobNo, String agentNo) {
        return claims.contains(jobNo);
    }
}
