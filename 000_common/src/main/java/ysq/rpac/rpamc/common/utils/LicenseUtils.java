/*
 * Wraps the platform license service and reads the resource cloud app catalog. Both license
 * methods pass their argument unchanged to the same LicenseServiceHelper.checkLicense call. A
 * robot type and a process code are therefore checked as the same kind of key. The catalog read
 * keeps no state: each call opens the configured URL again and parses the whole body as a JSON
 * array.
 */
package ysq.rpac.rpamc.common.utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import ysq.rpac.rpamc.common.model.AppCenterVO;

/**
 * 许可与资源云工具
 */
public class LicenseUtils {

    private static final Log log = LogFactory.getLog(LicenseUtils.class);

    /** 资源云应用目录地址的系统属性名 */
    public static final String APP_CENTER_URL_PROPERTY = "ysq.appcenter.url";

    /**
     * 是否还有剩余许可可注册该类型的机器人。
     * 许可由平台的许可服务判定。
     * @param agentType 机器人类型
     * @return 平台许可服务的应答
     */
    public static boolean remainingLicCheck(String agentType) {
        return LicenseServiceHelper.checkLicense(agentType);
    }

    /**
     * 标准应用是否已许可。
     * 许可由平台的许可服务判定。
     * @param procCode 应用的流程编码
     * @return 平台许可服务的应答
     */
    public static boolean checkStdAppLicense(String procCode) {
        return LicenseServiceHelper.checkLicense(procCode);
    }

    /**
     * 读取资源云的应用目录：系统属性 ysq.appcenter.url 所指地址返回的 JSON 数组
     * @return 应用列表，未设置地址或读取失败时为 null
     */
    public static List<AppCenterVO> getAppCenterData() {
        String url = System.getProperty(APP_CENTER_URL_PROPERTY);
        // A missing or blank property gives null, not an empty list, so callers must test for null
        // before iterating.
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), AppCenterVO.class);
        } catch (Exception e) {
            // Any exception while opening, reading or parsing is logged by message only. It is
            // turned into the same null as an unset address.
            log.error("读取资源云应用目录失败：" + e.getMessage());
            return null;
        }
    }
}
