/*
 * Holds fixed text pieces for lock keys; getKey returns each piece, and callers join them in order
 * to build a full key.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 分布式锁键的组成部分
 */
public enum RedisLockKeysEnums {
    /** 键头 */
    KEY_HEAD("ysq_rpamc:"),
    /** 账套与锁名之间的分隔 */
    KEY_SPLIT_LOCK(":lock:"),
    /** 机器人心跳锁 */
    ROBOT_HEART_HEAD("robot_heart:");

    private final String key;

    RedisLockKeysEnums(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
