/*
 * Decides whether a schedule's run parameters still lack a required value, treating unparseable
 * JSON as lacking one.
 */
package ysq.rpac.rpamc.common.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 调度服务
 */
public class ScheduleServiceHelper {

    /**
     * 运行参数是否还有待填写的必填项
     * @param paramJson 运行参数 JSON 数组（每项含 Name、Value、Required，Required 为 "1" 表示必填）
     * @return true 有必填参数没有值，或参数无法解析
     */
    public static boolean checkSchParam(String paramJson) {
        JSONArray params;
        try {
            // A parse failure returns true, the same answer as an empty required field.
            params = JSON.parseArray(paramJson);
        } catch (RuntimeException e) {
            return true;
        }
        // A null parse result is treated as an empty list and gives false.
        for (int i = 0; params != null && i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            // Example: {"Name":"a","Required":"1","Value":"  "} returns true because the value is
            // blank. With Required "0" or absent, the item is ignored.
            if ("1".equals(param.getString("Required")) && StringUtils.isBlank(param.getString("Value"))) {
                return true;
            }
        }
        return false;
    }
}
