package ysq.rpac.rpamc.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 界面数据取值工具
 */
public class ViewDataValueUtils {

    /**
     * 取字段值的文本
     * @param model 数据模型
     * @param fieldKey 字段标识
     * @return 文本，空值为空串
     */
    public static String getValStr(IDataModel model, String fieldKey) {
        Object value = model.getValue(fieldKey);
        return value == null ? "" : value.toString();
    }

    /**
     * 取时间字段（当天的秒数）的 HH:mm 文本
     * @param model 数据模型
     * @param fieldKey 字段标识
     * @return HH:mm，空值为空串
     */
    public static String getValHourMinStr(IDataModel model, String fieldKey) {
        Object value = model.getValue(fieldKey);
        if (value instanceof Number) {
            int seconds = ((Number) value).intValue();
            return String.format("%02d:%02d", seconds / 3600, seconds % 3600 / 60);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * 把 HH:mm 文本转为时间字段的值（当天的秒数）
     * @param hourMin HH:mm
     * @return 秒数，空文本为 null
     */
    public static Integer parseStrToHourMinVal(String hourMin) {
        if (StringUtils.isBlank(hourMin)) {
            return null;
        }
        String[] parts = hourMin.trim().split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
    }
}
