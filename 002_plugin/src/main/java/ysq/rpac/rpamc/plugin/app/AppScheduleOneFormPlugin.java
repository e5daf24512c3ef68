/*
 * Drives the dialog that runs an application's process once. On binding, it loads the app record
 * named by the appFid show parameter and copies its process's name, code, version and parameter
 * template into the model. It also fills the robot picker with agents from the process org's list
 * plus standard robots. The parameter button opens a modal editor whose returned rows replace
 * ysq_sch_param_tag. On save, beforeClick checks the parameters, assigns a fresh ysq_fid and
 * stores the job parameter file, then click returns true to the parent and closes; exit closes
 * only after a confirmation.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.servicehelper.ParamServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ScheduleServiceHelper;

/**
 * 流程应用：应用调度一次
 */
public class AppScheduleOneFormPlugin extends AbstractFormPlugin {

    private final Log log = LogFactory.getLog(getClass());
    private static final String YSQ_APP_NAME = "ysq_app_name";
    private static final String YSQ_SCH_PARAM = "ysq_sch_param";
    // 运行参数弹框
    public static final String YSQ_RPA_SCH_PARAM = "ysq_rpa_sch_param";
    // 返回事件
    public static final String YSQ_CLOSEBACK_PARAM = "ysq_closeback_param";
    /**
     * Callback id that confirmCallBack matches to recognise the exit confirmation.
     */
    public static final String YSQ_CONFIRM_BACK_EXIT = "ysq_confirm_back_exit";

    // 按钮
    public static final String YSQ_BTN_SAVE = "ysq_btn_save";
    public static final String YSQ_BTN_EXIT = "ysq_btn_exit";
    public static final String YSQ_BTN_PARAM = "ysq_btn_param";

    private static final String YSQ_PROC_VERSION = "ysq_app_verison";


    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin as the click listener on the three buttons is what routes their
        // clicks to beforeClick and click.
        super.registerListener(e);
        // 保存按钮
        Button saveBtn = this.getView().getControl(YSQ_BTN_SAVE);
        saveBtn.addClickListener(this);
        // 运行参数按钮
        Button paramBtn = this.getView().getControl(YSQ_BTN_PARAM);
        paramBtn.addClickListener(this);
        // 退出按钮
        Button exitBtn = this.getView().getControl(YSQ_BTN_EXIT);
        exitBtn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = getModel();
        //procInfo
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Without appFid nothing is loaded, and the fields and robot list stay empty.
        String appFid = (String) formShowParameter.getCustomParam("appFid");
        if (appFid != null) {
            // Loads the app record by its id; its process code is the link to ysq_rpa_process.
            DynamicObject appMine = BusinessDataServiceHelper.loadSingle(appFid, "ysq_app_mine");
            String procCode = appMine.getString("ysq_proc_code");
            QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
            DynamicObject procObject = QueryServiceHelper.queryOne("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{procCodeFilter});
            // If no process matches the code, the fields and robot list stay unset.
            if (procObject != null) {
                String procName = procObject.getString("ysq_proc_name");
                long orgId = procObject.getLong("org");
                String procParam = procObject.getString("ysq_param_tag");
                String version = procObject.getString("ysq_proc_ver");
                // A process with no parameter template has nothing to edit, so the parameter
                // button is hidden.
                if (StringUtils.isBlank(procParam)) {
                    getView().setVisible(false, YSQ_BTN_PARAM);
                }
                model.setValue(YSQ_APP_NAME, procName);
                model.setValue("ysq_sch_param_tag", procParam);
                model.setValue("ysq_proc_code", procCode);
                model.setValue(YSQ_PROC_VERSION, version);

                //默认查询所有子公司
                List<Long> orgIds = new ArrayList<>();
                orgIds.add(orgId);
                // The org id list returned here for the process org feeds the org condition in
                // bindAgent.
                List<Long> childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
                //机器人
                bindAgent(childIds);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Keys are matched by suffix. Exit is cancelled here and replaced by a confirmation whose
        // answer arrives in confirmCallBack.
        if (key.endsWith(YSQ_BTN_EXIT)) {
            evt.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(YSQ_CONFIRM_BACK_EXIT, this);
            this.getView().showConfirm("检测到您有更改内容，是否不保存直接退出？\r\n" + "若不保存，将丢失这些修改。", MessageBoxOptions.OKCancel, confirmCallBacks);

        } else if (key.endsWith(YSQ_BTN_SAVE)) {
            String param = getModel().getDataEntity().getString("ysq_sch_param_tag");
            // A true result from checkSchParam cancels the save and keeps the dialog open until
            // the parameters are filled in through the parameter button.
            if (StringUtils.isNotBlank(param) && ScheduleServiceHelper.checkSchParam(param)) {
                evt.setCancel(true);
                getView().showErrorNotification("请点击“运行参数修改”，填写好运行参数后再保存。");
            } else {
                // This runs before click, so the new id and rewritten parameter are already in the
                // model when data is returned to the parent. ysq_fid is the id the 立即运行 operation
                // saves the job under.
                long fid = ID.genLongId();
                getModel().setValue("ysq_fid", fid);
                // The parameter text is replaced by what getJobParamFile returns for it and the
                // new id; this also happens when the parameter is blank.
                String jobParam = ParamServiceHelper.getJobParamFile(param, fid);
                getModel().setValue("ysq_sch_param_tag", jobParam);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.endsWith(YSQ_BTN_PARAM)) {
            openParam();
        } else if (key.endsWith(YSQ_BTN_SAVE)) {
            // Only the value true is passed back to the parent, before the form closes.
            getView().returnDataToParent(true);
            getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Reacts only to the parameter dialog's callback; a dialog that closes without returning
        // data leaves the current parameter unchanged.
        if (YSQ_CLOSEBACK_PARAM.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The returned data is cast to a list of maps and serialised to a JSON array, the
                // same form openParam parses the next time the dialog opens.
                ArrayList<Map<String, Object>> maps = (ArrayList<Map<String, Object>>) returnData;
                String s = JSON.toJSONString(maps);
                getModel().setValue("ysq_sch_param_tag", s);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Closes only when the callback is the exit confirmation and the result is Yes.
        if (StringUtils.equals(YSQ_CONFIRM_BACK_EXIT, callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("close");
        }
    }

    /**
     * 加载机器人
     */
    private void bindAgent(List<Long> childIds) {
        // The combo options are rebuilt from scratch on each call, replacing any previous items.
        ComboEdit agentCom = this.getControl("ysq_robots_sel");
        List<ComboItem> data = new ArrayList<>();
        // 构造过滤条件，设置加载字段
        QFilter robotFilter = new QFilter("ysq_agent_type", "=", "robot");
        QFilter standRobotFilter = new QFilter("ysq_agent_type", "=", "standardRobot");
        // The org condition is added to the robot-type condition and standardRobot is ORed in, so
        // standard robots are matched without the org condition.
        robotFilter.and(new QFilter("org", "in", childIds));
        robotFilter.or(standRobotFilter);
        QFilter[] agentFilters = new QFilter[]{robotFilter};
        String field = "ysq_agent_alias,ysq_agent_no";
        DynamicObject[] agentList = BusinessDataServiceHelper.load("ysq_rpa_agent", field, agentFilters);
        for (DynamicObject dynamicObject : agentList) {
            Object code = dynamicObject.get("ysq_agent_no");
            Object name = dynamicObject.get("ysq_agent_alias");
            // The label is the alias and the value is the agent number; the selected values make
            // up the comma-separated ysq_robots_sel that the operation splits.
            data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
        }
        agentCom.setComboItems(data);
    }

    /**
     * 打开运行参数
     */
    private void openParam() {

        // 初始化参数数据
        DynamicObject schInfo = getModel().getDataEntity();
        // The model's current parameter text: either the process template or what the dialog
        // returned last.
        String param = schInfo.getString("ysq_sch_param_tag");
        if (StringUtils.isNotBlank(param)) {
            // 解析参数
            JSONArray jsonArray = null;
            try {
                // Invalid JSON is logged and reported as a tip, and the dialog is not opened.
                jsonArray = JSONArray.parseArray(param);
            } catch (Exception e) {
                log.info("运行参数解析错误：" + e.getMessage());
                this.getView().showTipNotification("运行参数解析错误。");
                return;
            }
            // An empty array is treated the same as having no parameters.
            if (jsonArray == null || jsonArray.size() <= 0) {
                getView().showTipNotification("该流程暂无运行参数。");
                return;
            }
            // 构建弹框参数数据
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(YSQ_RPA_SCH_PARAM);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 构建自定义参数
            Map<String, Object> map = new HashMap<>();
            // The dialog gets the raw text under the same key, and its close callback carries
            // YSQ_CLOSEBACK_PARAM so closedCallBack can recognise the result.
            map.put("ysq_sch_param_tag", param);
            showParameter.setCustomParams(map);
            showParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSEBACK_PARAM));
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification("该流程暂无运行参数。");
        }
    }

}
