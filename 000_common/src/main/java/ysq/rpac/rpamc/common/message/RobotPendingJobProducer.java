package ysq.rpac.rpamc.common.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 机器人已领取的任务：任务编号 -> 领取的机器人编号
 */
public class RobotPendingJobProducer {

    private static final RobotPendingJobProducer INSTANCE = new RobotPendingJobProducer();

    private final Map<String, String> claims = new ConcurrentHashMap<>();

    private RobotPendingJobProducer() {
    }

    public static RobotPendingJobProducer getInstance() {
        return INSTANCE;
    }

    /**
     * 记录机器人领取了任务
     * @param jobNo 任务编号
     * @param agentNo 机器人编号
     */
    public void addJob(String jobNo, String agentNo) {
        claims.put(jobNo, agentNo);
    }

    /**
     * 任务是否已被领取
     * @param jobNo 任务编号
     * @param agentNo 机器人编号，为 null 时判断是否被任一机器人领取
     * @return true 已被领取
     */
    public boolean checkHasJob(String jobNo, String agentNo) {
        String owner = claims.get(jobNo);
        return owner != null && (agentNo == null || agentNo.equals(owner));
    }
}
