/*
 * Form plugin for running one process once on a chosen robot: before binding, it loads the process
 * named by the "procId" custom parameter, copies its name, version, code and parameter template
 * into the model, and fills the robot combo from the process org's subordinate orgs. The parameter
 * button opens a modal editor whose returned rows replace the template through closedCallBack.
 * Saving is checked in beforeClick, which may cancel it or rewrite the template into job
 * parameters under a fresh id. The click handler that follows then returns to the parent and
 * closes. Exit asks for confirmation first.
 */
package ysq.rpac.rpamc.plugin.process;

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
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxLink;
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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.servicehelper.ParamServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ScheduleServiceHelper;

/**
 *
 * 功能描述：RPA流程调度-立即执行单次任务界面插件
 *
 */
public class ProcessSchOneFormPlugin extends AbstractFormPlugin {

    /**
     * Used only by openParam to record why the stored parameter text failed to parse.
     */
    private final Log log = LogFactory.getLog(this.getClass());

    private static final String YSQ_PROC_NAME = "ysq_proc_name";
    private static final String YSQ_PROC_VER = "ysq_proc_ver";
    private static final String YSQ_SCH_PARAM = "ysq_sch_param";

    public static final String YSQ_PARAM_SAVE = "ysq_param_save";
    public static final String YSQ_BTN_SAVE = "ysq_btn_save";
    public static final String YSQ_BTN_EXIT = "ysq_btn_exit";

    /**
     * Form id of the modal parameter editor opened by openParam.
     */
    public static final String YSQ_RPA_SCH_PARAM = "ysq_rpa_sch_param";

    /**
     * Action id set on the editor's close callback; closedCallBack matches it to tell the editor's
     * return apart from other child forms.
     */
    public static final String YSQ_CLOSE_BACK_PARAM = "ysq_close_back_param";

    /**
     * Callback id of the exit confirmation; confirmCallBack acts only on boxes carrying it.
     */
    public static final String YSQ_CONFIRM_BACK_EXIT = "ysq_confirm_back_exit";

    /**
     * 注册事件监听
     * */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 保存按钮
        Button saveBtn = this.getView().getControl(YSQ_BTN_SAVE);
        // Save, parameter and exit buttons all send their clicks to this plugin, so beforeClick
        // and click dispatch on the control key.
        saveBtn.addClickListener(this);
        // 运行参数修改按钮
        Button paramBtn = this.getView().getControl(YSQ_PARAM_SAVE);
        paramBtn.addClickListener(this);
        // 退出按钮
        Button exitBtn = this.getView().getControl(YSQ_BTN_EXIT);
        exitBtn.addClickListener(this);
    }

    /**
     * 界面绑定数据加载前事件。
     * */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取流程fid
        Long procId = (Long)formShowParameter.getCustomParam("procId");
        // Without a procId custom parameter, or if no process record loads, the form binds with
        // empty fields and an empty robot list.
        if (procId != null) {
            DynamicObject procObject = BusinessDataServiceHelper.loadSingle(procId, "ysq_rpa_process");
            if (procObject != null) {
                String procName = procObject.getString(YSQ_PROC_NAME); // 获取流程名称
                String procVer = procObject.getString(YSQ_PROC_VER); // 获取版本号
                DynamicObject orgObj = procObject.getDynamicObject("org");
                long orgId = orgObj.getLong(0); // 组织id
                // 流程参数模板 ysq_param_tag
                String procParam = procObject.getString("ysq_param_tag");
                // 流程编码 ysq_proc_code
                String procCode = procObject.getString("ysq_proc_code");
                // A process without a parameter template hides the parameter button, since there
                // is nothing to edit.
                if (StringUtils.isBlank(procParam)) {
                    this.getView().setVisible(false,YSQ_PARAM_SAVE);
                }
                IDataModel model = this.getModel();
                model.setValue(YSQ_PROC_NAME, procName);
                model.setValue(YSQ_PROC_VER, procVer);
                model.setValue("ysq_sch_param_tag", procParam);
                model.setValue("ysq_proc_code", procCode);
                // 组织下的机器人
                List<Long> orgIds = new ArrayList<>();
                orgIds.add(orgId);
                // Expands the process org into its subordinate orgs; bindAgent uses that list to
                // filter robots.
                List<Long> childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
                this.bindAgent(childIds);
            }
        }
    }

    /**
     * 单据工具栏上各按钮的点击事件
     * @param evt 事件对象
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Keys are matched with endsWith, so any control whose key ends with a button key is
        // handled as that button.
        if(key.endsWith(YSQ_BTN_EXIT)) {
            // Cancelling stops the plain close; the window closes only from confirmCallBack once
            // the user confirms.
            evt.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(YSQ_CONFIRM_BACK_EXIT, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(2, "返回编辑");
            btnNameMaps.put(6, "直接退出");
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            ConfirmTypes confirmTypes = ConfirmTypes.Default;
            List<MessageBoxLink> msglinks = new ArrayList<>();
            this.getView().showConfirm("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些修改。",
                msglinks, options, confirmTypes, confirmCallBacks, btnNameMaps);
        } else if (key.endsWith(YSQ_BTN_SAVE)) {
            String param = this.getModel().getDataEntity().getString("ysq_sch_param_tag");
            // A non-blank template that checkSchParam flags blocks the save with an error. A blank
            // template is not blocked and still goes through getJobParamFile.
            if (StringUtils.isNotBlank(param) && ScheduleServiceHelper.checkSchParam(param)) {
                evt.setCancel(true);
                this.getView().showErrorNotification("请点击“运行参数修改”，填写好运行参数后再保存。");
            } else {
                // 生成唯一fid，并以此生成参数文件
                long fid = ID.genLongId();
                this.getModel().setValue("ysq_fid", fid); // 存id
                String jobParam = ParamServiceHelper.getJobParamFile(param, fid);
                // The template text is replaced by the job parameters, so the parent sees the
                // converted value.
                this.getModel().setValue("ysq_sch_param_tag", jobParam);
            }
        }
    }

    /**
     * 界面控件的点击事件，主要是各个控件的事件处理
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.endsWith(YSQ_PARAM_SAVE)) { // 运行参数修改
            this.openParam();
        } else if (key.endsWith(YSQ_BTN_SAVE)) {
            // Reached only when beforeClick did not cancel the save, i.e. after the id and job
            // parameters are written into the model.
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }

    /**
     * 界面弹出页面关闭后触发，即子界面关闭后，父界面调用回传数据。
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (YSQ_CLOSE_BACK_PARAM.equals(actionId)) { // 来自参数填写界面
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return means the editor closed without returning rows; the existing template
            // is then left unchanged.
            if (returnData != null) {
                @SuppressWarnings("unchecked")
                ArrayList<Map<String, Object>> maps = (ArrayList<Map<String, Object>>) returnData;
                // The editor returns a list of maps; serialising it to a JSON array keeps the
                // format that openParam parses next time.
                String paramJson = JSON.toJSONString(maps);
                this.getModel().setValue("ysq_sch_param_tag", paramJson);
            }
        }
    }

    /**
     * 提示框事件
     * @param messageBoxClosedEvent 动态表单提示框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 获取回调标识
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 退出确认框
        if (StringUtils.equals(YSQ_CONFIRM_BACK_EXIT, callBackId)) {
            // Only a Yes result closes the form; any other result leaves the user editing.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("close");
            }
        }
    }

    /**
     * 选择执行机器人
     * @param childIds 组织id集合
     */
    private void bindAgent(List<Long> childIds) {
        // AgentCombo
        ComboEdit agentCom = this.getControl("ysq_robots_sel");
        List<ComboItem> data = new ArrayList<>();
        // Both filters apply together: agents of type "robot" whose org is one of the given orgs.
        QFilter orgFilter = new QFilter("org", "in", childIds);
        QFilter typeFilter = new QFilter("ysq_agent_type", "=", "robot");
        QFilter[] agentFilters = new QFilter[] {orgFilter, typeFilter};
        String field = "ysq_agent_alias,ysq_agent_no";
        DynamicObject[] agentList = BusinessDataServiceHelper.load("ysq_rpa_agent", field, agentFilters);
        Object code, name;
        for (DynamicObject dynamicObject : agentList) {
            code = dynamicObject.get("ysq_agent_no");// 机器人编码
            name = dynamicObject.get("ysq_agent_alias");// 机器人名称
            // Each combo item shows the agent alias but stores the agent number as its value. An
            // empty query result leaves the combo with no items.
            data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
        }
        agentCom.setComboItems(data);
    }

    /**
     * 打开参数修改界面
     * */
    private void openParam() {
        DynamicObject schInfo = this.getModel().getDataEntity();
        String param = schInfo.getString("ysq_sch_param_tag");
        if (StringUtils.isNotBlank(param)) {
            JSONArray jsonArray = null;
            try {
                // Parsing only validates the stored text; the editor receives the original string,
                // not the parsed array.
                jsonArray = JSONArray.parseArray(param);
            } catch (Exception e) {
                log.info("运行参数解析错误：" + e.getMessage());
                this.getView().showTipNotification("运行参数解析错误。");
                // Unparseable parameters stop here with a tip, so the editor never opens on bad
                // input.
                return;
            }
            if (jsonArray != null && jsonArray.size() > 0) {
                // 打开运行参数修改界面
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(YSQ_RPA_SCH_PARAM);
                // The editor opens modally, and its close callback routes the result back to
                // closedCallBack under YSQ_CLOSE_BACK_PARAM.
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> map = new HashMap<>();
                map.put("ysq_sch_param_tag", param);
                showParameter.setCustomParams(map);
                showParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSE_BACK_PARAM));
                this.getView().showForm(showParameter);
            } else {
                // An empty JSON array is treated the same as a blank template: there are no
                // parameters to edit.
                this.getView().showTipNotification("该流程暂无运行参数。");
            }
        } else {
            this.getView().showTipNotification("该流程暂无运行参数。");
        }
    }

}
