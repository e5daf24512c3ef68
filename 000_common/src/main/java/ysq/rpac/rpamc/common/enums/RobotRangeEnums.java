/*
 * Pairs each robot-range code with its display name; DEFAULT's code is "1", while DEPTALL's code
 * is wrapped in dashes, the same wrapping used for robot numbers in a candidate list.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 执行机器人范围（ysq_exec_robots_no_sel 等下拉的取值）。
 * 另有取值 "2"：指定候选机器人，此时执行机器人为 "-编号-,-编号-" 列表。
 */
public enum RobotRangeEnums {
    /** 默认：任意机器人均可执行 */
    DEFAULT("1", "默认"),
    /** 本部门全部机器人 */
    DEPTALL("-deptall-", "本部门全部机器人");

    private final String code;
    private final String name;

    RobotRangeEnums(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
