package ysq.rpac.rpamc.common.model;

import kd.bos.entity.api.ApiResult;

/**
 * 接口返回结果：code 为 0 表示成功、1 表示失败，msg 为提示信息，result 为返回的数据
 */
public class ISearchApiResultVO extends ApiResult {
    /** 结果码 */
    private int code;
    /** 提示信息 */
    private String msg;
    /** 返回数据 */
    private Object result;

    /**
     * 构建失败结果
     * @param msg 提示信息
     * @param code 结果码
     * @return 失败结果
     */
    public static ISearchApiResultVO fail(String msg, int code) {
        ISearchApiResultVO vo = new ISearchApiResultVO();
        vo.setCode(code);
        vo.setMsg(msg);
        return vo;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
