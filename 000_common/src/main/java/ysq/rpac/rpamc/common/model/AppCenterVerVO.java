/*
 * Holds one app version and derives a sortable number from its version code. verNumber has no
 * setter and stays 0 until verCodeToVerNumber runs, so that call must come before any sort by
 * getVerNumber.
 */
package ysq.rpac.rpamc.common.model;

import java.util.Date;

/**
 * 资源云应用的一个版本
 */
public class AppCenterVerVO {
    /** 版本号，如 1.2.10 */
    private String ysqAppVerCode;
    /** 更新时间 */
    private Date ysqAppUpdateDate;
    /** 更新内容 */
    private String ysqAppUpdateContent;
    /** 应用包下载地址 */
    private String ysqAppLink;
    /** 版本数值，由版本号换算，用于排序 */
    private long verNumber;

    /**
     * 把版本号换算为可排序的数值：取前三段数字，每段按三位十进制拼接，如 1.2.10 为 1002010；
     * 缺少的段按 0 计，段中的非数字字符忽略；每段应小于 1000，两版本之差才在 int 范围内
     */
    public void verCodeToVerNumber() {
        // A null version code gives no parts, so the number ends as 0.
        String[] parts = ysqAppVerCode == null ? new String[0] : ysqAppVerCode.split("\\.");
        long number = 0;
        for (int i = 0; i < 3; i++) {
            String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
            number = number * 1000 + (digits.isEmpty() ? 0 : Long.parseLong(digits));
        }
        verNumber = number;
    }

    public String getYsqAppVerCode() {
        return ysqAppVerCode;
    }

    public void setYsqAppVerCode(String ysqAppVerCode) {
        this.ysqAppVerCode = ysqAppVerCode;
    }

    public Date getYsqAppUpdateDate() {
        return ysqAppUpdateDate;
    }

    public void setYsqAppUpdateDate(Date ysqAppUpdateDate) {
        this.ysqAppUpdateDate = ysqAppUpdateDate;
    }

    public String getYsqAppUpdateContent() {
        return ysqAppUpdateContent;
    }

    public void setYsqAppUpdateContent(String ysqAppUpdateContent) {
        this.ysqAppUpdateContent = ysqAppUpdateContent;
    }

    public String getYsqAppLink() {
        return ysqAppLink;
    }

    public void setYsqAppLink(String ysqAppLink) {
        this.ysqAppLink = ysqAppLink;
    }

    public long getVerNumber() {
        return verNumber;
    }
}
