/*
 * Syncs the local ysq_app_center records and their version entries with the application list from
 * LicenseUtils.getAppCenterData when the toolbar item ysq_update_app is clicked. beforeItemClick
 * fetches the list to cancel the click when it is null, then itemClick runs updateAppData, which
 * fetches it again and walks each entry. Unknown proc codes get a new record plus all of their
 * versions. Known ones are rewritten unless their update dates match. saveAppCenterVerDynamicObj
 * sorts the versions, downloads each package over HTTP, uploads the bytes as a bd_attachment
 * record and saves the parent record after each new row.
 */
package ysq.rpac.rpamc.plugin.app;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import ysq.rpac.rpamc.common.constant.YsqAppCenterConstant;
import ysq.rpac.rpamc.common.model.AppCenterVO;
import ysq.rpac.rpamc.common.model.AppCenterVerVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

public class AppCenterListPlugin extends AbstractListPlugin {

    private static Log log = LogFactory.getLog(AppCenterListPlugin.class);

    /**
     * Toolbar control whose item clicks are routed to beforeItemClick and itemClick once
     * registerListener has run.
     */
    private static String KEY_MAINBAR = "toolbarap";
    /**
     * Item key of the update button, checked in both click handlers.
     */
    private static String YSQ_UPDATE_APP =  "ysq_update_app";


    /**
     * Without this registration neither click handler fires for the toolbar.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_MAINBAR);
    }

    /**
     * Only a null list cancels the click; an empty list lets it through, and updateAppData then
     * changes nothing.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (StringUtils.equals(YSQ_UPDATE_APP,evt.getItemKey())){
            List<AppCenterVO> appCenterList = LicenseUtils.getAppCenterData();
            if (appCenterList == null) {
                this.getView().showTipNotification("获取最新应用资源失败。");
                evt.setCancel(true);
            }
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Reached only if beforeItemClick did not cancel; updateAppData queries the remote list
        // again rather than reusing the one checked there.
        super.itemClick(evt);
        if (StringUtils.equals(YSQ_UPDATE_APP,evt.getItemKey())){
            this.updateAppData();
        }
    }



    private void updateAppData(){
        List<AppCenterVO> appCenterList = LicenseUtils.getAppCenterData();
        if (appCenterList == null) {
            this.getView().showTipNotification("获取最新应用资源失败。");
            return;
        }
        for (AppCenterVO appCenterItem : appCenterList) {
            String ysqProcCode = appCenterItem.getYsqProcCode();
            Date ysqUpdateDate = appCenterItem.getYsqUpdateDate();
            // The proc code is the match key between a remote entry and a local row; this filter
            // is reused for the query and the later full load.
            QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", ysqProcCode);
            //获取本地该应用数据行
            DynamicObject appCenter = QueryServiceHelper.queryOne("ysq_app_center", YsqAppCenterConstant.selAllFileds(), new QFilter[]{procCodeFilter});
            //本地无该应用
            if (appCenter == null){
                // Passing null makes buildAppCenterObj create a new entity, and only then are name
                // and createorg set.
                DynamicObject appCenterObj = this.buildAppCenterObj(null, appCenterItem);
                //保存应用信息行
                OperationResult operationResult = SaveServiceHelper.saveOperate("ysq_app_center", new DynamicObject[]{appCenterObj}, OperateOption.create());
                // The first failed insert ends the whole sync; entries handled earlier stay saved
                // and later ones are not processed.
                if (!operationResult.isSuccess()) {
                    this.getView().showTipNotification("同步数据失败。");
                    log.error("获取资源云数据后新增数据失败");
                    return;
                }
                //保存数据行后保存版本信息
                this.saveAppCenterVerDynamicObj(appCenterItem);
            }else { //本地已经存在，比对更新时间是否一致，若不一致更新应用信息行，控制版本信息
                // The local value is copied into a plain Date so equals compares millisecond
                // values through Date's own equals. If either date is null the record is always
                // rewritten; only equal, non-null dates skip it.
                Date modiftTime = appCenter.getDate("ysq_update_date");
                Date date = modiftTime == null ? null : new Date(modiftTime.getTime());
                if (ysqUpdateDate != null && modiftTime != null && date.equals(ysqUpdateDate)) {
                    //更新时间一致，跳过本次操作
                    continue;
                }else {
                    // A full entity is loaded here, not the queryOne row, because saving needs the
                    // entity together with its ysq_rpa_app_center_ver entry collection.
                    DynamicObject appCenterDyObj = BusinessDataServiceHelper.loadSingle("ysq_app_center", YsqAppCenterConstant.selAllFileds(), new QFilter[]{procCodeFilter});
                    // The version count is read before the header is rebuilt and saved, so the
                    // check below compares against the stored count.
                    DynamicObjectCollection appCenterVerCollection = appCenterDyObj.getDynamicObjectCollection("ysq_rpa_app_center_ver");
                    List<AppCenterVerVO> appCenterVerList = appCenterItem.getYsqAppCenterVerList();
                    appCenterDyObj = this.buildAppCenterObj(appCenterDyObj, appCenterItem);
                    // The header is saved whether or not versions change.
                    SaveServiceHelper.save(new DynamicObject[]{appCenterDyObj});
                    //比对云数据与本地数据数量是否一致，若不一致新增对应版本信息
                    if (!CollectionUtils.isEmpty(appCenterVerList) && (appCenterVerCollection.size() != appCenterVerList.size())) {
                        saveAppCenterVerDynamicObj(appCenterItem);
                    }
                }

            }
        }
    }




    /**
     * Reloads the header by proc code so the entity includes any save the caller just made, then
     * appends version rows to it. The record must already exist, because the loaded object is used
     * without a null check.
     */
    private void saveAppCenterVerDynamicObj(AppCenterVO appCenterItem) {
        if (appCenterItem == null || CollectionUtils.isEmpty(appCenterItem.getYsqAppCenterVerList())) {
            return;
        }
        String procCode = appCenterItem.getYsqProcCode();
        List<AppCenterVerVO> ysqAppCenterVerList = appCenterItem.getYsqAppCenterVerList();
        //排序
        sortAppCenterVer(ysqAppCenterVerList);
        DynamicObject appCenterObj = BusinessDataServiceHelper.loadSingle("ysq_app_center", YsqAppCenterConstant.selAllFileds(), new QFilter[]{
                new QFilter("ysq_proc_code", "=", procCode)
        });
        DynamicObjectCollection appCenterVerCollection = appCenterObj.getDynamicObjectCollection("ysq_rpa_app_center_ver");
        //若本地已存在版本，则新增不存在版本
        if (appCenterVerCollection.size() > 0) {
            // Starts at the local count. For example, 2 stored rows and 4 remote versions add
            // indices 2 and 3 with seq 3 and 4.
            for (int i = appCenterVerCollection.size(); i < ysqAppCenterVerList.size(); i++) {
                DynamicObject appCenterVerItem = appCenterVerCollection.addNew();
                appCenterVerItem.set("seq", i + 1);
                appCenterVerItem.set("ysq_app_ver_code", ysqAppCenterVerList.get(i).getYsqAppVerCode());
                appCenterVerItem.set("ysq_app_update_date", ysqAppCenterVerList.get(i).getYsqAppUpdateDate());
                appCenterVerItem.set("ysq_app_update_content", ysqAppCenterVerList.get(i).getYsqAppUpdateContent());
                String ysqAppLink = ysqAppCenterVerList.get(i).getYsqAppLink();
                // When the download fails, the stream is null and the row keeps only its version
                // metadata.
                InputStream inStream = this.getFileInputStream(ysqAppLink);
                //下载失败的版本只保存版本信息
                if (inStream != null) {
                    DynamicObject attachFieldObj = this.uploadFile(inStream);
                    SaveServiceHelper.save(new DynamicObject[]{attachFieldObj});
                }
                // The parent is saved on every iteration, so each pass persists all rows added so
                // far.
                SaveServiceHelper.save(new DynamicObject[]{appCenterObj});
            }
        } else {//本地无版本数据，新增全部版本
            for (AppCenterVerVO centerVer : ysqAppCenterVerList) {
                DynamicObject appCenterVerItem = appCenterVerCollection.addNew();
                appCenterVerItem.set("ysq_app_ver_code", centerVer.getYsqAppVerCode());
                appCenterVerItem.set("ysq_app_update_date", centerVer.getYsqAppUpdateDate());
                appCenterVerItem.set("ysq_app_update_content",centerVer.getYsqAppUpdateContent());
                String ysqAppLink = centerVer.getYsqAppLink();
                if (StringUtils.isNotBlank(ysqAppLink)){
                    InputStream inStream = getFileInputStream(ysqAppLink);
                    if (inStream != null) {
                        DynamicObject attachFieldObj = this.uploadFile(inStream);
                        SaveServiceHelper.save(new DynamicObject[]{attachFieldObj});
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{appCenterObj});
            }
        }
    }

    /**
     * Opens an HTTP connection and returns its response body stream. It returns null on any
     * exception, for example a malformed URL, a non-HTTP URL failing the cast, or an error status
     * making getInputStream throw.
     */
    private InputStream getFileInputStream(String ysqAppLink) {
        InputStream inStream = null;
        try {
            URL path = new URL(ysqAppLink);
            // 打开连接
            HttpURLConnection conn = (HttpURLConnection)path.openConnection();
            // 得到输入流
            inStream = conn.getInputStream();
        } catch (Exception e) {
            log.error("资源云文件获取失败");
        }
        // 输入流由调用方在上传后关闭
        return inStream;
    }

    /**
     * 版本号排序
     */
    private void sortAppCenterVer(List<AppCenterVerVO> appCenterVerVO) {
        // The comparator reads getVerNumber, so each VO must derive its number from its code
        // before sorting.
        for (AppCenterVerVO centerVerVO : appCenterVerVO) {
            centerVerVO.verCodeToVerNumber();
        }
        // The difference goes through Math.toIntExact, which throws ArithmeticException if it does
        // not fit in an int.
        appCenterVerVO.sort((o1,o2) -> Math.toIntExact(o1.getVerNumber() - o2.getVerNumber()));
    }

    /**
     * 上传附件
     */
    @SuppressWarnings("deprecation")
    private DynamicObject uploadFile(InputStream is){
        // A random 32-hex-character name with an .ipkg extension; the extension later becomes the
        // attachment type.
        String fileName = UUID.randomUUID().toString().replace("-", "") + ".ipkg";
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext context = RequestContext.get();
        MainEntityType attaFiledEntityType = MetadataServiceHelper.getDataEntityType("bd_attachment");
        String tableName = attaFiledEntityType.getAlias();
        // One id is generated for the bd_attachment table and is used as both the record id and
        // part of the storage path; if none comes back, attPk stays null.
        String[] ids = DBServiceHelper.genStringIds(tableName, 1);
        String attPk = null;
        String url = null;
        if (ids != null && ids.length > 0) {
            attPk = ids[0];
        }
        int size = 0;
        try {
            // 网络流的 available 只是已缓冲的字节数，按读出的全部字节计大小
            byte[] bytes = is.readAllBytes();
            size = bytes.length;
            String uuid = UUID.randomUUID().toString().replace("-", "");
            // The path joins tenant, account, attachment id and a second random folder, so names
            // from separate uploads cannot collide.
            String path =  FileNameUtils.getAttachmentFileName(context.getTenantId(), context.getAccountId(), attPk, uuid + "/" + fileName);
            FileItem fileItem = new FileItem(fileName,path,new ByteArrayInputStream(bytes));
            url = fileService.upload(fileItem);
            log.info("附件( " + attPk + " )的存储位置为: " + url);
        } catch (FileNotFoundException e) {
            // On a read or upload failure, size stays 0 and url stays null, but the attachment
            // object is still built and returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // The source stream is closed here whether or not the upload worked, so callers must
            // not reuse it.
            this.close(is);
        }

        DynamicObject attachFieldObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attachFieldObj.set("id", attPk);
        attachFieldObj.set("name", new LocaleString(fileName));
        attachFieldObj.set("number", UUID.randomUUID().toString());
        attachFieldObj.set("size", size);
        attachFieldObj.set("type", fileName != null ? fileName.substring(fileName.lastIndexOf('.')+1) : "");
        attachFieldObj.set("status", "B");
        attachFieldObj.set("creator", UserServiceHelper.getCurrentUserId());
        long currTime = new Date().getTime();
        attachFieldObj.set("createtime", currTime);
        attachFieldObj.set("modifytime", currTime);
        StringBuffer uid = new StringBuffer();
        // Produces values such as "rc-upload-<current millis>-42", where the suffix is a random
        // integer from 0 to 99.
        uid.append("rc-upload-").append(currTime).append("-").append((int)(Math.random() * 100));
        attachFieldObj.set("uid", uid);
        attachFieldObj.set("url", url);
        attachFieldObj.set("tempfile", 1);
        attachFieldObj.set("pageid", "");
        return attachFieldObj ;
    }

    /**
     * A failure while closing is only printed and never reaches the caller.
     */
    private void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 构建应用信息行
     */
    private DynamicObject buildAppCenterObj(DynamicObject dynamicObject,AppCenterVO appCenter) {
        DynamicObject   newAppCenter = null;
        if (dynamicObject == null) {
            newAppCenter = BusinessDataServiceHelper.newDynamicObject("ysq_app_center");
            newAppCenter.set("name",appCenter.getYsqAppName());
            newAppCenter.set("createorg",RequestContext.get().getOrgId());
        }else {
            newAppCenter = dynamicObject;
        }
        newAppCenter.set("modifier",0);
        newAppCenter.set("ysq_app_name",appCenter.getYsqAppName());
        newAppCenter.set("ysq_dev_com_code",appCenter.getYsqDevComCode());
        newAppCenter.set("ysq_dev_com_name",appCenter.getYsqDevComName());
        newAppCenter.set("ysq_launch_date",appCenter.getYsqLaunchDate());
        newAppCenter.set("ysq_update_date",appCenter.getYsqUpdateDate());
        newAppCenter.set("ysq_last_version",appCenter.getYsqLastVersion());

        newAppCenter.set("ysq_app_price",appCenter.getYsqAppPrice());
        newAppCenter.set("ysq_app_open_source",appCenter.getYsqAppOpenSource());
        newAppCenter.set("ysq_app_special",appCenter.getYsqAppSpecial());
        newAppCenter.set("ysq_app_explain",appCenter.getYsqAppExplain());
        newAppCenter.set("ysq_app_label",appCenter.getYsqAppLabel());
        newAppCenter.set("ysq_app_involve_sys",appCenter.getYsqAppInvolveSys());
        newAppCenter.set("ysq_app_use_helper_tag",appCenter.getYsqAppUseHelper());
        newAppCenter.set("ysq_proc_code",appCenter.getYsqProcCode());
        newAppCenter.set("ysq_app_product_type", appCenter.getYsqProductType());
        // These two fields get the same fixed values on every record, whatever the remote data
        // holds.
        newAppCenter.set("ysq_app_permit_code", "RPAC_YSQ_UTR");
        newAppCenter.set("ysq_app_reserve",appCenter.getYsqAppReserve());
        newAppCenter.set("ysq_app_group_number",7777L);
        return newAppCenter;
    }
}
