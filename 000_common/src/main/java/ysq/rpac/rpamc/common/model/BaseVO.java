package ysq.rpac.rpamc.common.model;

/**
 * 接口返回的提示信息
 */
public class BaseVO {
    /** 操作成功 */
    public static final String SUCCESS = "操作成功";
    /** 机器人不存在或未注册 */
    public static final String ROBOTNONE = "机器人不存在或未注册";
    /** 心跳未上报机器人状态 */
    public static final String RPA_STATUS_NULL = "机器人状态不能为空";
    /** 心跳上报的机器人状态既非空闲也非运行中 */
    public static final String RPA_STATUS_ERROR = "机器人状态错误";
    /** 当前用户不存在 */
    public static final String USERNONE = "当前用户不存在";
    /** 许可不足或没有可用的许可 */
    public static final String NO_LIS = "没有可用的许可";
    /** 当前用户未申请小助手 */
    public static final String USER_NO_APPLY_ASSISTANT = "当前用户未申请小助手";
}
