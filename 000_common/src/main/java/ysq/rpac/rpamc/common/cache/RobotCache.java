/*
 * Keeps one process-wide map of registered robots keyed by pass token, shared through the single
 * instance, so any handler can find the robot for a token it receives. Put replaces an earlier
 * robot stored under the same token.
 */
package ysq.rpac.rpamc.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ysq.rpac.rpamc.common.model.CdaAgentVO;

/**
 * 机器人缓存：按通行证（commtoken）存放已注册的机器人
 */
public class RobotCache {

    private static final RobotCache INSTANCE = new RobotCache();

    /**
     * ConcurrentHashMap lets requests put and get at the same time without extra locking, but it
     * rejects null, so a null token or robot throws NullPointerException.
     */
    private final Map<String, CdaAgentVO> agents = new ConcurrentHashMap<>();

    private RobotCache() {
    }

    public static RobotCache getInstance() {
        return INSTANCE;
    }

    /**
     * 缓存机器人
     * @param commToken 通行证
     * @param agent 机器人
     */
    public void put(String commToken, CdaAgentVO agent) {
        agents.put(commToken, agent);
    }

    /**
     * 按通行证取机器人
     * @param commToken 通行证
     * @return 机器人，未缓存时为 null
     */
    public CdaAgentVO get(String commToken) {
        return agents.get(commToken);
    }
}
