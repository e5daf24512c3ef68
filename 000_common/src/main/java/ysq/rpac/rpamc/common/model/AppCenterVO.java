/*
 * Plain data holder for one app-center app, made only of getters and setters with no checks or
 * derived values, so each field stays null until set. It groups the app's code and name,
 * publisher, launch and update times, price and yes/no flags, descriptive text, product type and a
 * list of AppCenterVerVO versions.
 */
package ysq.rpac.rpamc.common.model;

import java.util.Date;
import java.util.List;

/**
 * 资源云应用中心的一个应用（LicenseUtils.getAppCenterData 读取的 JSON 数组的元素）
 */
public class AppCenterVO {
    /** 流程编码 */
    private String ysqProcCode;
    /** 应用名称 */
    private String ysqAppName;
    /** 开发商编码 */
    private String ysqDevComCode;
    /** 开发商名称 */
    private String ysqDevComName;
    /** 上架时间，文本 yyyy-MM-dd HH:mm:ss */
    private String ysqLaunchDate;
    /** 更新时间 */
    private Date ysqUpdateDate;
    /** 最新版本 */
    private String ysqLastVersion;
    /** 价格 */
    private String ysqAppPrice;
    /** 是否开源 yes/no */
    private String ysqAppOpenSource;
    /** 是否专用 yes/no */
    private String ysqAppSpecial;
    /** 应用说明 */
    private String ysqAppExplain;
    /** 应用标签 */
    private String ysqAppLabel;
    /** 涉及系统 */
    private String ysqAppInvolveSys;
    /** 应用助手，JSON 文本：appCharacter{main[],note[]}、appScope[]、appMore[{name,href}] */
    private String ysqAppUseHelper;
    /** 产品类型，许可模式值的文本 */
    private String ysqProductType;
    /** 预留字段 */
    private String ysqAppReserve;
    /** 版本列表 */
    private List<AppCenterVerVO> ysqAppCenterVerList;

    /**
     * Returns the process code exactly as set, with no trimming or case change, so lookups by it
     * must match exactly.
     */
    public String getYsqProcCode() {
        return ysqProcCode;
    }

    public void setYsqProcCode(String ysqProcCode) {
        this.ysqProcCode = ysqProcCode;
    }

    public String getYsqAppName() {
        return ysqAppName;
    }

    public void setYsqAppName(String ysqAppName) {
        this.ysqAppName = ysqAppName;
    }

    public String getYsqDevComCode() {
        return ysqDevComCode;
    }

    public void setYsqDevComCode(String ysqDevComCode) {
        this.ysqDevComCode = ysqDevComCode;
    }

    public String getYsqDevComName() {
        return ysqDevComName;
    }

    public void setYsqDevComName(String ysqDevComName) {
        this.ysqDevComName = ysqDevComName;
    }

    /**
     * The launch time is yyyy-MM-dd HH:mm:ss text while the update time is a Date, so code
     * comparing the two must parse this one first.
     */
    public String getYsqLaunchDate() {
        return ysqLaunchDate;
    }

    public void setYsqLaunchDate(String ysqLaunchDate) {
        this.ysqLaunchDate = ysqLaunchDate;
    }

    public Date getYsqUpdateDate() {
        return ysqUpdateDate;
    }

    public void setYsqUpdateDate(Date ysqUpdateDate) {
        this.ysqUpdateDate = ysqUpdateDate;
    }

    public String getYsqLastVersion() {
        return ysqLastVersion;
    }

    public void setYsqLastVersion(String ysqLastVersion) {
        this.ysqLastVersion = ysqLastVersion;
    }

    /**
     * The price is text, so nothing here checks or rounds it; any arithmetic needs a parse by the
     * caller.
     */
    public String getYsqAppPrice() {
        return ysqAppPrice;
    }

    public void setYsqAppPrice(String ysqAppPrice) {
        this.ysqAppPrice = ysqAppPrice;
    }

    /**
     * Returns the raw yes/no text; test it by string comparison, since null or any other value
     * passes through unchanged.
     */
    public String getYsqAppOpenSource() {
        return ysqAppOpenSource;
    }

    public void setYsqAppOpenSource(String ysqAppOpenSource) {
        this.ysqAppOpenSource = ysqAppOpenSource;
    }

    /**
     * Uses the same yes/no text form as the open-source flag.
     */
    public String getYsqAppSpecial() {
        return ysqAppSpecial;
    }

    public void setYsqAppSpecial(String ysqAppSpecial) {
        this.ysqAppSpecial = ysqAppSpecial;
    }

    public String getYsqAppExplain() {
        return ysqAppExplain;
    }

    public void setYsqAppExplain(String ysqAppExplain) {
        this.ysqAppExplain = ysqAppExplain;
    }

    public String getYsqAppLabel() {
        return ysqAppLabel;
    }

    public void setYsqAppLabel(String ysqAppLabel) {
        this.ysqAppLabel = ysqAppLabel;
    }

    public String getYsqAppInvolveSys() {
        return ysqAppInvolveSys;
    }

    public void setYsqAppInvolveSys(String ysqAppInvolveSys) {
        this.ysqAppInvolveSys = ysqAppInvolveSys;
    }

    /**
     * Returns the helper JSON unparsed; nothing here checks that it holds the appCharacter,
     * appScope and appMore parts.
     */
    public String getYsqAppUseHelper() {
        return ysqAppUseHelper;
    }

    public void setYsqAppUseHelper(String ysqAppUseHelper) {
        this.ysqAppUseHelper = ysqAppUseHelper;
    }

    /**
     * Holds the license mode as text, but ProductTypeEnum.getProductType takes an int, so callers
     * must parse it first; a mode other than 0 or 1 maps to the empty name.
     */
    public String getYsqProductType() {
        return ysqProductType;
    }

    public void setYsqProductType(String ysqProductType) {
        this.ysqProductType = ysqProductType;
    }

    public String getYsqAppReserve() {
        return ysqAppReserve;
    }

    public void setYsqAppReserve(String ysqAppReserve) {
        this.ysqAppReserve = ysqAppReserve;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this object; it is null
     * if never set.
     */
    public List<AppCenterVerVO> getYsqAppCenterVerList() {
        return ysqAppCenterVerList;
    }

    /**
     * Stores the caller's list reference; each element's verNumber stays 0 until
     * verCodeToVerNumber is called on it.
     */
    public void setYsqAppCenterVerList(List<AppCenterVerVO> ysqAppCenterVerList) {
        this.ysqAppCenterVerList = ysqAppCenterVerList;
    }
}
