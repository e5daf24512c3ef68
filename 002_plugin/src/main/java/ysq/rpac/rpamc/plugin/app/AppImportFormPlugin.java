/*
 * Backs an import dialog where a user uploads one RPA process package and the plugin checks it
 * before the save goes ahead. Clicking save runs checkData from beforeClick: each failed rule
 * shows a notification and cancels the click, while passing all rules stores the attachment so
 * that click can return true to the parent and close. When a standard process with the same code
 * already exists, the click is cancelled and a confirmation is shown; confirmCallBack then stores
 * the file and closes. Exit with pending attachments also asks first. The form's data entity and
 * the first attachment map are changed in place across these steps.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;

/**
 * @Description: 应用导入
 **/
public class AppImportFormPlugin extends AbstractFormPlugin {

    // logger
    private static Log log = LogFactory.getLog(AppImportFormPlugin.class);
    /**
     * Control keys for the save button, the exit button and the attachment panel; beforeClick and
     * click match them with endsWith.
     */
    private static final String YSQ_BTN_SAVE = "ysq_btn_save";
    private static final String YSQ_BUT_EXIT = "ysq_but_exit";
    private static final String YSQ_ATTACHMENTPANELAP = "ysq_attachmentpanelap";

    /**
     * Callback id of the overwrite confirmation raised in checkData and handled in
     * confirmCallBack.
     */
    private static final String KEY_PROCESS_DEIT_CHICK = "KEY_PROCESS_DEIT_CHICK";
    private static final String YSQ_MAIN_PY_MD5 = "ysq_main_py_md5";// 流程程序md5
    /**
     * Action id that closedCallBack compares against before it runs the donothing operation.
     */
    public static final String YSQ_CLOSEBACK_AGREE = "ysq_closeback_agree";
    public static final String YSQ_CLOSEBACK_EXIT = "ysq_closeback_exit";
    /**
     * 注册监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Both buttons must be registered here, or beforeClick and click never fire for them.
        Button button = this.getView().getControl(YSQ_BTN_SAVE);
        button.addClickListener(this);
        Button buttonExit = this.getView().getControl(YSQ_BUT_EXIT);
        buttonExit.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        //导入
        if (key.endsWith(YSQ_BTN_SAVE) ) {
            // checkData cancels evt whenever a rule fails or a confirmation is pending. A
            // cancelled event is what keeps click from returning data and closing.
            checkData(control,evt);
        }else if (key.endsWith(YSQ_BUT_EXIT) ){
            AttachmentPanel attachmentpanel =  this.getControl(YSQ_ATTACHMENTPANELAP);
            List<Map<String, Object>> files = attachmentpanel.getAttachmentData();
            // With no attachments the exit click goes through without a prompt.
            if (files.size()!=0){
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(YSQ_CLOSEBACK_EXIT, this);
                this.getView().showConfirm("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些修改。",
                        MessageBoxOptions.OKCancel,
                        confirmCallBackListener);
                // Cancelling here means the form closes only through the close operation in
                // confirmCallBack, after a Yes.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        //导入
        if (key.endsWith(YSQ_BTN_SAVE) ) {
            // Reached only when checkData left the save click uncancelled, so the file has already
            // been stored by saveFile.
            this.getView().returnDataToParent(true);
            this.getView().close();

        }
    }

    /**
     * 系统弹窗的回调函数
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Both the matching action id and non-null return data are needed before donothing is
        // invoked.
        if (YSQ_CLOSEBACK_AGREE.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            this.getView().invokeOperation("donothing");
        }
    }

    /**
     * 消息確認框回調
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Overwrite confirmed: this stores the file that checkData held back when it cancelled the
        // click, then closes the same way click does.
        if(StringUtils.equals(KEY_PROCESS_DEIT_CHICK,callBackId)&& messageBoxClosedEvent.getResult()==MessageBoxResult.Yes){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            AttachmentPanel ap = this.getControl(YSQ_ATTACHMENTPANELAP);
            List<Map<String, Object>> files = ap.getAttachmentData();
            saveFile(files,dataEntity);
            this.getView().invokeOperation("donothing");
            this.getView().returnDataToParent(true);
            this.getView().close();

        }
        // Confirmed exit from the prompt raised in beforeClick.
        if(StringUtils.equals(YSQ_CLOSEBACK_EXIT,callBackId)&& messageBoxClosedEvent.getResult()==MessageBoxResult.Yes){
            this.getView().invokeOperation("close");
        }
    }
    /**
     * 校验数据
     *
     * @param control
     */
    private void checkData(Control control,BeforeClickEvent evt) {
        FormDataModel model = (FormDataModel) control.getModel();
        DynamicObject dynamicObject = (DynamicObject) model.getDataEntity();
        AttachmentPanel ap = this.getControl(YSQ_ATTACHMENTPANELAP);
        // Set before any check, so a rejected import still leaves ysq_is_start_up false on the
        // entity.
        dynamicObject.set("ysq_is_start_up", false);
        Object procNameObj=dynamicObject.get("ysq_app_name");
        Object appInfoObj=dynamicObject.get("ysq_is_app");
        String appSn=null;
        List<Map<String, Object>> files = ap.getAttachmentData();
        // A null or empty attachment list is rejected before any query runs.
        if (CollectionUtils.isEmpty(files)) {
            this.getView().showErrorNotification("流程包不可为空。");
            evt.setCancel(true);
            return;
        }

        //判断isapp是否包含appcode
        String routerParam = (String) this.getView().getFormShowParameter().getCustomParam("procCode");
        // procCode is set only when the dialog was opened for one app. The package's ysq_is_app
        // JSON must then have an AppSn equal to it. For example, procCode "A1" with AppSn "A1"
        // passes, and AppSn "A2" is rejected.
        if(inRouter(routerParam)){
            JSONObject proAppInfoJson = JSON.parseObject((String) appInfoObj);
            if(proAppInfoJson==null || proAppInfoJson.isEmpty()){
                this.getView().showErrorNotification("该ipkg包非当前应用");
                evt.setCancel(true);
                return;
            }else {
                String packageAppSn = proAppInfoJson.getString("AppSn");
                if (packageAppSn ==null || packageAppSn.isEmpty() || !packageAppSn.equals(routerParam)){
                    this.getView().showTipNotification("该ipkg包非当前应用");
                    evt.setCancel(true);
                    return;
                }
            }
        }

        Object verObj=dynamicObject.get("ysq_last_version");
        String version = "";
        // A missing version skips this check and leaves version empty for the confirmation message. A
        // present version must be 1 to 11 characters long.
        if(verObj!=null){
            version=verObj.toString();
            if( version.length() < 1 || version.length() > 11){
                this.getView().showTipNotification("流程版本过长，只能为1~11字符");
                evt.setCancel(true);
                return;
            }
        }

        // A null or empty ysq_is_app sends the import to the else branch, which rejects it.
        if(appInfoObj!=null && !"".equals(appInfoObj)){
            JSONObject proAppInfoJson = JSON.parseObject(appInfoObj.toString());
            appSn = proAppInfoJson.getString("AppSn");
            // procNameObj.toString() requires ysq_app_name to be set once the app info is present.
            boolean isExist = checkProcName(appSn,procNameObj.toString());
            if(isExist){
                control.getView().showErrorNotification("“流程名”已存在。");
                evt.setCancel(true);
                return;
            }
            QFilter qFilter=new QFilter("ysq_proc_code","=",appSn);
            // An app found in ysq_app_mine skips the checks below. Otherwise it must have an
            // ysq_app_center record whose product type equals the license mode type. For example,
            // product type "1" with mode 2 is rejected. Integer.valueOf throws if the stored type
            // is not numeric.
            DynamicObject appMine = QueryServiceHelper.queryOne("ysq_app_mine","id",new QFilter[]{qFilter});
            if(appMine==null){
                        DynamicObject appCenter = QueryServiceHelper.queryOne("ysq_app_center","id,ysq_app_product_type",new QFilter[]{qFilter});
                        if(appCenter==null){
                            this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
                            evt.setCancel(true);
                            return;
                        }
                        //判断当前云端 本地部署
                        int modeType = LicenseServiceHelper.getModeType();
                        Integer productType = Integer.valueOf(appCenter.getString("ysq_app_product_type"));
                        //判断产品类型和当前系统类型是否一致
                        if(!productType.equals(modeType)){
                            this.getView().showErrorNotification("保存失败,请根据当前系统类型上传对应的应用包。");
                            evt.setCancel(true);
                            return;
                        }
            }

            boolean appIsOpen = false;
            // An ysq_app_open_source value of exactly "no" turns on the integrity check below. Any
            // other value, or an own app with no app center record, skips it.
            DynamicObject appMineObject = QueryServiceHelper.queryOne("ysq_app_center","ysq_app_open_source",new QFilter[]{qFilter});
            String isOpenStr = appMineObject == null ? null : appMineObject.getString("ysq_app_open_source");
            if("no".equals(isOpenStr)){
                appIsOpen = true;
            }
            if (appIsOpen){
                // Packages that need the integrity check must carry main_md5.
                if(!proAppInfoJson.containsKey("main_md5")){
                    this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
                    evt.setCancel(true);
                    return;
                }
                String mainMd5 = proAppInfoJson.getString("main_md5");
                String proChangeJson = proAppInfoJson.getString("ProChange");
                String proVersionJson = proAppInfoJson.getString("ProVersion");

                String mainPyMd5 = dynamicObject.getString(YSQ_MAIN_PY_MD5);// 流程程序md5
                String proChange = dynamicObject.getString("ysq_pro_change");// 流程版本变更说明
                String lastVersion = dynamicObject.getString("ysq_last_version");// 流程版本号
                // The package's main_md5, ProChange and ProVersion must match the entity's md5,
                // change note and version. mainPyMd5.equals throws if the entity has no md5.
                if(!mainPyMd5.equals(mainMd5) || !StringUtils.equals(proChangeJson, proChange) || !StringUtils.equals(proVersionJson, lastVersion)){
                    this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
                    evt.setCancel(true);
                    return;
                }
            }

            String fileName=null;
            /* 流程校验与服务 */
            if(appSn!=null){
                //验证流程是否已存在
                QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", appSn);
                // A non-standard process with the same code blocks the import; a standard one
                // leads to the overwrite prompt further down.
                QFilter procTypeFilter = new QFilter("ysq_proc_type","!=","standard");
                QFilter[] filters={procCodeFilter,procTypeFilter};
                DynamicObject proc =null;
                // 查询失败时提示并取消导入，不当作流程不存在
                try {
                    proc = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", "id", filters);
                }catch (Exception e){
                    log.error(e.getMessage());
                    control.getView().showErrorNotification("流程校验失败：" + e.getMessage());
                    evt.setCancel(true);
                    return;
                }
                // A found row means a conflicting process, so the import stops here.
                if(proc!=null){
                    control.getView().showErrorNotification("流程已存在。请删除同名流程或修改流程包名称后再上传。");
                    evt.setCancel(true);
                    return;
                }


                // A random UUID without dashes gives a 32-character name plus .ipkg. It is written
                // into the first attachment map so that saveFile uploads under this name.
                fileName= UUID.randomUUID().toString().replace("-","")+".ipkg";
                Map<String, Object> map = files.get(0);
                map.put("name",fileName);
                //设置流程包文件路径
                if(StringUtils.isNotBlank(fileName)){
                    // The entity keeps the package path under /doc/ipkg/ with the generated name.
                    dynamicObject.set("ysq_proc_file", "/doc/ipkg/"+fileName);
                }
                //判断标准应用是否存在 关联标准流程信息
                QFilter standProcFilter = new QFilter("ysq_proc_type","=","standard");
                QFilter[] procUserFilter={ procCodeFilter,standProcFilter};
                // An existing standard process with this code leads to the overwrite prompt. The
                // message shows the first matching row's name, the package's name and its version,
                // which may be empty.
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process", YsqProcessConstant.selAllFileds(), procUserFilter);
                //说明当前已存在标准应用 当前导入的也是
                if(query.size()>0){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_PROCESS_DEIT_CHICK, this);
                    this.getView().showConfirm(new StringBuilder()
                                    .append("当前应用已存在，是否确认覆盖更新当前").append(query.get(0).getString("ysq_proc_name")).append("应用？")
                                    .append("应用名称：").append(procNameObj.toString()).append("；")
                                    .append("应用版本：").append(version)
                                    .toString(),
                            MessageBoxOptions.OKCancel,
                            confirmCallBacks);
                    // Cancelling defers saveFile to confirmCallBack; without it the save would go
                    // ahead before the user answers.
                    evt.setCancel(true);
                    return;
                }
            }
            // When the app info has no AppSn, appSn is null: the duplicate checks and renaming are
            // skipped and the file keeps its uploaded name.
            saveFile(files,dynamicObject);
        }else {
            this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
            evt.setCancel(true);
            return;
        }

    }

    /**
     * 保存文件信息
     *
     * @param files
     * @param dynamicObject
     */
    private void saveFile(List<Map<String, Object>> files,DynamicObject dynamicObject) {

        // One new id serves as the attachment owner id and as ysq_fid on the entity, linking the
        // two.
        long procId = ID.genLongId();
        String procFile = null;
        String name=null;
        if(files!=null&&files.size()>0){
            // Only the first attachment is used. Its name and url must be non-null, or toString
            // throws.
            name=files.get(0).get("name").toString();
            procFile = files.get(0).get("url").toString();
            // Moves the temporary upload into the file service, then swaps the map's url for the
            // stored path before the attachments are bound to the ysq_rpa_process record.
            String filePath = AttachmentServiceHelper.saveTempToFileService(procFile, "ysq_rpamc", "ysq_rpa_process", procId, name);
            files.get(0).put("url",filePath);
            dynamicObject.set("ysq_fid",procId);
            AttachmentServiceHelper.upload("ysq_rpa_process", procId, "attachmentpanel", files);
        }else {
            // Only a notification: the caller's event is not cancelled here, though checkData has
            // already rejected empty lists.
            this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
        }
    }

    /**
     * 验证流程名称是否已存在
     *
     * @param procCode
     * @param procName
     * @return
     */
    private boolean checkProcName(String procCode, String procName) {
        boolean flag = false;
        // 验证流程编码是否存在
        QFilter proCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        // Returns true on a name clash. If the code already exists, only the same name under a
        // different code counts, so re-importing the same code and name passes. If the code is
        // new, any process with that name clashes.
        boolean exists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{proCodeFilter});
        if (exists) {
            // 流程编码存在验证编码更改时流程名是否存在
            QFilter procNameFilter = new QFilter("ysq_proc_name", "=", procName);
            QFilter otherCodeFilter = new QFilter("ysq_proc_code", "!=", procCode);
            flag = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{procNameFilter, otherCodeFilter});
        } else {
            // 流程编码不存在验证流程名是否存在
            QFilter qFilter = new QFilter("ysq_proc_name", "=", procName);
            flag = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{qFilter});
        }
        return flag;
    }

    /**
     * 判断是否传入了指定应用的流程编码
     * @param procCode
     * @return
     */
    private Boolean inRouter(String procCode) {
        // Returns false for null or empty, so checkData skips the AppSn match in that case.
        if(procCode!=null&&!procCode.isEmpty()){
            return true;
        }
        return false;
    }

}
