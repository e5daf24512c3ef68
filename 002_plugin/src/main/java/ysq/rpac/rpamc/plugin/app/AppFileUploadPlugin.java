/*
 * Fills form fields from an .ipkg package uploaded to the attachment panel. upload clears
 * ysq_is_app at the start of an upload. afterUpload gathers the uploaded URLs, reads the package
 * through urlToStream and IsearchFileUtils.readIpkgFile, and copies its metadata into the model.
 * The embedded ProAppInfos text is AES-decrypted unless it already starts with '{'. Its AppSn then
 * selects an ysq_app_center row, whose name, if the row is found, replaces the package's own
 * proName.
 */
package ysq.rpac.rpamc.plugin.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAppCenterConstant;
import ysq.rpac.rpamc.common.utils.AesEncryptUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

public class AppFileUploadPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener {

    private static Log log = LogFactory.getLog(AppFileUploadPlugin.class);

    private static final String key = "<AES_KEY>";

    private static final String YSQ_MAIN_PY_MD5 = "ysq_main_py_md5";

    @Override
    public void registerListener(EventObject e) {
        // Registers this form as both the mark and the upload listener of the panel.
        AttachmentPanel panel = this.getView().getControl("ysq_attachmentpanelap");
        panel.addMarkListener(this);
        panel.addUploadListener(this);
    }

    /**
     * 上传之前事件
     */
    @Override
    public void upload(UploadEvent evt) {
        IDataModel model = this.getModel();
        // Clearing this first keeps an earlier package's app info from staying on the form when
        // the new package carries none.
        model.setValue("ysq_is_app", "");
    }

    /**
     * 上传附件后事件
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // With several files, map keeps the result of the last non-blank URL parsed, while urlStr
        // ends as the event's last URL, which is written to ysq_proc_file.
        List<String> fileUrls = new ArrayList<>();
        Map<String, Object> map = null;
        String urlStr = null;
        for (Object url : evt.getUrls()) {
            urlStr = (String) ((Map<String, Object>) url).get("url");
            fileUrls.add(urlStr);
        }
        //获取文件内容（读取ipkg文件内容）
        for (String fileUrl : fileUrls) {
            if (StringUtils.isNotBlank(fileUrl)){
                map = this.urlToStream(fileUrl);
            }
        }

        //设置应用类型
        if (map != null){
            Control control = (Control)evt.getSource();
            IDataModel model = control.getModel();

            Object proAppInfos = map.get("ProAppInfos");
            model.setValue("ysq_proc_code",map.get("proCode"));
            model.setValue("ysq_last_version",map.get("proVersion"));
            model.setValue("ysq_app_explain",map.get("proDesc"));
            model.setValue("ysq_proc_file",urlStr);
            model.setValue("ysq_pro_change",map.get("proChange"));
            model.setValue("ysq_studio_ver",map.get("proStudio"));
            model.setValue("ysq_param_tag",map.get("Inputs"));
            model.setValue(YSQ_MAIN_PY_MD5,map.get("mainPyMd5"));

            String appInfos = null;
            // Null or empty ProAppInfos is treated as no app info.
            if (ObjectUtils.isNotEmpty(proAppInfos)){
                appInfos = proAppInfos.toString();
                // A leading '{' marks plain JSON text; any other first character is taken as
                // ciphertext.
                char c = appInfos.charAt(0);
                if (c != '{'){
                    try {
                        appInfos = AesEncryptUtils.aes256ECBPkcs7PaddingDecrypt(appInfos,key);
                    } catch (Exception e) {
                        log.info("解密异常：" + e.getMessage());
                        e.printStackTrace();
                        // 解密失败时不保存密文，按无应用信息处理
                        appInfos = null;
                    }
                }
                model.setValue("ysq_is_app", appInfos);
            }else {
                model.setValue("ysq_is_app", "");
            }
            String appSn = "";
            // AppSn is parsed only from non-blank text, so failed decryption or missing info
            // leaves appSn empty for the lookup below.
            if (StringUtils.isNotBlank(appInfos)){
                log.info("开始获取AppSn");
                appSn = JSONObject.fromObject(appInfos).getString("AppSn");
                log.info("获取AppSn为：" + appSn);
            }
            QFilter procCodeFilter = new QFilter("ysq_proc_code","=",appSn);
            QFilter[] procCodeFilters = {procCodeFilter};
            DynamicObject centerApp = QueryServiceHelper.queryOne("ysq_app_center", YsqAppCenterConstant.selAllFileds(), procCodeFilters);

            // The stored center name wins over the package's proName when a matching record
            // exists.
            model.setValue("ysq_app_name",ObjectUtils.isNotEmpty(centerApp) ? centerApp.getString("ysq_app_name") : map.get("proName"));

        }

    }

    /**
     * Required by UploadListener; removing an attachment leaves the form fields unchanged.
     */
    @Override
    public void remove(UploadEvent uploadEvent) {

    }

    /**
     * Required by AttachmentMarkListener; marking does nothing here.
     */
    @Override
    public void mark(AttachmentMarkEvent attachmentMarkEvent) {

    }

    /**
     * 文件链接处理
     */
    public Map<String, Object> urlToStream(String url) {
        InputStream inStream = null;
        TempFileCacheDownloadable downLoad =(TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        Map<String, Object> map = null;
        try {
            //获取参数
            String[] queryParams = new URL(url).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>();
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
            map = IsearchFileUtils.readIpkgFile(inStream);
        } catch (Exception e) {
            log.error("文件解析失败。", e);
            this.getView().showErrorNotification("文件解析失败。");
        }finally {
            try {
                if (inStream != null){
                    inStream.close();
                }
            } catch (IOException e) {
                log.error("文件解析失败。");
            }
        }
        return map;
    }
}
