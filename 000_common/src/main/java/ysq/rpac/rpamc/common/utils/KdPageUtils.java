package ysq.rpac.rpamc.common.utils;

import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 页面跳转工具
 */
public class KdPageUtils {

    /**
     * 构建列表页面的打开参数
     * @param formId 列表的单据标识
     * @param showType 打开方式
     * @param customParams 自定义参数，可为 null
     * @return 列表打开参数
     */
    public static ListShowParameter toListPage(String formId, ShowType showType, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        return parameter;
    }
}
