/*
 * Immutable holder for one run parameter from a template: all six values are fixed by the
 * constructor and only read afterwards.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 流程运行参数（参数模板中的一项）
 */
public class ParamsVo {
    /** 参数名称 Name */
    private final String paramsName;
    /** 参数描述 Desc */
    private final String paramsDesc;
    /** 参数类型 Type（如 text、file、checkbox） */
    private final String paramsType;
    /** 参数值 Value */
    private final String paramsDefValue;
    /** 是否必填 Required，"1" 为必填 */
    private final String paramsRequired;
    /** 帮助说明 Help */
    private final String paramsHelp;

    /**
     * Arguments go in the order name, description, type, default value, required flag, help; every
     * argument is a String, so swapping two still compiles, and callers must keep this order.
     */
    public ParamsVo(String paramsName, String paramsDesc, String paramsType, String paramsDefValue,
                    String paramsRequired, String paramsHelp) {
        this.paramsName = paramsName;
        this.paramsDesc = paramsDesc;
        this.paramsType = paramsType;
        this.paramsDefValue = paramsDefValue;
        this.paramsRequired = paramsRequired;
        this.paramsHelp = paramsHelp;
    }

    public String getParamsName() {
        return paramsName;
    }

    public String getParamsDesc() {
        return paramsDesc;
    }

    public String getParamsType() {
        return paramsType;
    }

    public String getParamsDefValue() {
        return paramsDefValue;
    }

    /**
     * The required flag is text, so test it by comparing it with "1" rather than by parsing it.
     */
    public String getParamsRequired() {
        return paramsRequired;
    }

    public String getParamsHelp() {
        return paramsHelp;
    }
}
