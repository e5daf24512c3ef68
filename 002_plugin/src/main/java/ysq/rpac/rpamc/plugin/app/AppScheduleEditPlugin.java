/*
 * Drives a form for creating or editing a robot-process schedule. Before binding, it fills the
 * robot and application combo lists. It then either seeds a new schedule from the chosen
 * application (a generated name, the process parameters and the version) or copies an existing
 * schedule record into the form, and rebuilds the timing controls from the stored command.
 * Changing the mode, the month selection or the process code re-shows the matching controls, day
 * list, version and parameters. Saving validates timing and robots, registers or replaces a
 * platform task job and plan, and writes the schedule and its file-parameter attachments.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAppMineConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.enums.ScheduleModelEnums;
import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.servicehelper.ScheduleServiceHelper;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.utils.CronExpressionUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;
import ysq.rpac.rpamc.common.utils.TriggerTimeUtils;
import ysq.rpac.rpamc.common.utils.ViewDataValueUtils;

/**
 * 调度编辑
 */
public class AppScheduleEditPlugin extends AbstractFormPlugin {
    private final Log log = LogFactory.getLog(this.getClass());

    public final static String KEY_YSQ_BTN_SAVE = "ysq_btn_save";// 保存按钮
    public final static String YSQ_PARAM_SAVE = "ysq_param_save";// 调度程序的运行参数
    /**
     * Form id of the modal parameter page that openParam opens.
     */
    public final static String YSQ_RPA_SCH_PARAM = "ysq_rpa_sch_param";
    /**
     * Action id attached to the parameter page's close callback and matched again in
     * closedCallBack.
     */
    public final static String YSQ_CLOSEBACK_PARAM = "ysq_closeback_param";// 参数页关闭回调
    public final static String YSQ_RPA_SCH_FILE = "ysq_attachmentpanelap";// 附件
    /**
     * Callback id that ties the edit confirmation shown in beforeClick to the branch in
     * confirmCallBack.
     */
    public final static String KEY_SCH_EDIT_CHECK = "key_sch_edit_check";// 确认操作
    public final static String YSQ_PARAM_FLEX = "ysq_param_flex";//参数说明。
    /**
     * Entry key of the parameter table that bindParamsTable clears and refills.
     */
    public final static String KEY_PARAMS_TABLES = "ysq_params_table";//参数表格。

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        bindAgent();
        bindProcess();
        final IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appFidParam = (String) formShowParameter.getCustomParam("appFid");
        //初始化应用信息。
        String procCodeParam = (String) formShowParameter.getCustomParam("ysq_proc_code");
        Long schIdParam = (Long) formShowParameter.getCustomParam("id");
        QFilter appFilter = null;
        boolean isEdit = false;
        if (StringUtils.isNotBlank(appFidParam)) {
            appFilter = new QFilter("id", "=", Long.valueOf(appFidParam));
        } else {
            appFilter = new QFilter("ysq_proc_code", "=", procCodeParam);
            isEdit = true;
        }
        DynamicObject appMineObj = QueryServiceHelper.queryOne("ysq_app_mine",
                YsqAppMineConstant.selAllFileds(), new QFilter[]{appFilter});
        if (null != appMineObj) {
            String procCode = appMineObj.getString("ysq_proc_code");
            String appName = appMineObj.getString("ysq_app_name");
            this.getModel().setValue("ysq_proc_code", procCode);
            if (!isEdit) {
                //计划名称规范化
                setSchName(appName);
                // A new schedule starts with the process's current parameter template and version.
                QFilter proCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
                DynamicObject proObject = QueryServiceHelper.queryOne("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{proCodeFilter});
                if (null != proObject) {
                    this.getModel().setValue("ysq_sch_param", proObject.getString("ysq_param_tag"));
                    this.getModel().setValue("ysq_proc_ver", proObject.getString("ysq_proc_ver"));
                }
            } else { //编辑的时候要更新参数//初始化调度
                // Edit mode copies the stored schedule into the form. The stored parameter tag is
                // base64-encoded, so it is decoded before it is shown, and disposeParam encodes it
                // again on save. The command and time fields are copied so that initTimeConfigs
                // can rebuild the timing controls from them.
                QFilter schIdFilter = new QFilter("id", "=", schIdParam);
                DynamicObject schObject = QueryServiceHelper.queryOne("ysq_process_schedule", YsqScheduleConstant.selAllFileds(), new QFilter[]{schIdFilter});
                String schMode = schObject.getString("ysq_schedule_mode");
                String schCommand = schObject.getString("ysq_schedule_command");
                String schTime = schObject.getString("ysq_schedule_time");
                // 更新参数显示
                String param = schObject.getString("ysq_sch_param_tag");
                this.getModel().setValue("ysq_sch_name", schObject.getString("ysq_sch_name"));
                this.getModel().setValue("ysq_sch_param", IsearchFileUtils.base64ToParams(param));
                this.getModel().setValue("ysq_proc_ver", schObject.getString("ysq_proc_ver"));
                this.getModel().setValue("ysq_exec_robots_no_sel", schObject.getString("ysq_exec_robots_no_sel"));
                this.getModel().setValue("ysq_robots_sel", schObject.getString("ysq_robots_sel"));
                this.getModel().setValue("ysq_schedule_mode", schMode);
                this.getModel().setValue("ysq_schedule_expre", schObject.getString("ysq_schedule_expre"));
                this.getModel().setValue("ysq_start_time", schObject.getString("ysq_start_time"));
                this.getModel().setValue("ysq_end_time", schObject.getString("ysq_end_time"));
                this.getModel().setValue("ysq_sch_job_nums", schObject.getInt("ysq_sch_job_nums"));
                this.getModel().setValue("ysq_fail_try_times", schObject.getInt("ysq_fail_try_times"));
                this.getModel().setValue("ysq_auto_stop_time", schObject.getInt("ysq_auto_stop_time"));
                this.getModel().setValue("ysq_schedule_command", schCommand);
                this.getModel().setValue("ysq_schedule_time", schTime);
            }
        }
        //如果参数为空的情况，就隐藏掉参数之类的控件。
        Object schParam = model.getValue("ysq_sch_param");
        // Hides the parameter button when the schedule has no parameters. upDateParams shows it
        // again when a process with parameters is picked.
        if (schParam == null || StringUtils.isBlank(schParam.toString())) {
            this.getView().setVisible(false, new String[]{YSQ_PARAM_SAVE});
        }
        DynamicObject data = this.getModel().getDataEntity();
        // initTimeConfigs runs after the copy above because it reads the stored command and time
        // from the data entity.
        this.initTimeConfigs(data);
        //只有通过应用界面才走这个，其他的走不进来的。
        if ((appFidParam != null || procCodeParam != null)) {
            // When the form was opened for a given application or schedule, the process can no
            // longer be changed. Only a form opened without either parameter lets the user pick
            // one.
            this.getView().setEnable(false, new String[]{"ysq_proc_code"});
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Only add and edit views set up the schedule-mode controls. In any other status the form
        // keeps its default visibility.
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW) || status.equals(OperationStatus.EDIT))
            this.initSchModelSels();
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Both buttons route to beforeClick and click below. The parameter button passes
        // beforeClick without any checks.
        final Button button = this.getView().getControl(KEY_YSQ_BTN_SAVE);
        button.addClickListener(this);
        final Button buttonTest = this.getView().getControl(YSQ_PARAM_SAVE);
        buttonTest.addClickListener(this);
    }

    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Keys are matched with endsWith, so any control whose key ends with a button key is
        // handled like that button.
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if (StringUtils.isBlank(key))
            return;

        if (key.endsWith(KEY_YSQ_BTN_SAVE)) {
            final DynamicObject dataObj = control.getModel().getDataEntity();
            String robotSel = dataObj.getString("ysq_exec_robots_no_sel");
            String robotsSel = dataObj.getString("ysq_robots_sel");
            // Robot range "2" requires at least one candidate robot; a selection of only commas holds none.
            if (StringUtils.equals("2", robotSel) && StringUtils.isBlank(StringUtils.remove(robotsSel, ','))) {
                this.getView().showTipNotification("请选择候选机器人。");
                evt.setCancel(true);
                return;
            }
            // When ScheduleServiceHelper.checkSchParam returns true for a non-blank tag, the save
            // is blocked and the user is sent to the parameter page first.
            String param = dataObj.getString("ysq_sch_param_tag");
            if (StringUtils.isNotBlank(param) && ScheduleServiceHelper.checkSchParam(param)) {
                evt.setCancel(true);
                this.getView().showErrorNotification("请点击“运行参数修改”，填写好运行参数后再保存调度。");
                return;
            }
            // checkSchEdit is true whenever the form was opened with a schedule id, so every save
            // of an existing schedule passes through this confirmation. The click is cancelled
            // here, and the save happens in confirmCallBack instead of click.
            if (checkSchEdit()) {
                final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_SCH_EDIT_CHECK, this);
                this.getView().showConfirm("该调度已产生等待运行的任务，是否要取消原有任务，产生新的调度任务。", MessageBoxOptions.OKCancel, confirmCallBacks);
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if (StringUtils.isBlank(key))
            return;

        // The parameter button opens the modal parameter page, and its result comes back through
        // closedCallBack.
        if (key.endsWith(YSQ_PARAM_SAVE)) {
            openParam(evt);
        }
        if (key.endsWith(KEY_YSQ_BTN_SAVE)) {
            // Runs only when beforeClick did not cancel the event. Returning TRUE tells the parent
            // view that a schedule was saved. On failure, saveSchedule has already shown a tip and
            // the form stays open.
            DynamicObject dataEntity = control.getModel().getDataEntity();
            if (this.saveSchedule(dataEntity)) {
                getView().returnDataToParent(Boolean.TRUE);//返回
                this.getView().close();//关闭
            }
            return;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // This schedule id is the one whose pending jobs are cancelled after a successful save.
        Long schIdParam = (Long) formShowParameter.getCustomParam("id");
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(KEY_SCH_EDIT_CHECK, callBackId)) {
            // Only a Yes result saves. Any other result leaves the form open and the stored
            // schedule and its jobs untouched.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                final DynamicObject dataEntity = getModel().getDataEntity();
                if (this.saveSchedule(dataEntity)) {
                    // 保存成功后再取消任务，保存失败时原有任务保留
                    this.cancelJob(schIdParam);
                    getView().returnDataToParent(Boolean.TRUE);//返回
                    this.getView().close();//关闭
                }
            }
        }
    }

    /**
     * 参数的设置
     *
     * @param closedCallBackEvent 回传的事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The parameter page returns a list of parameter maps. They are stored as a JSON array
        // string in ysq_sch_param, the form that openParam parses and that saveDbSchdule copies
        // into ysq_sch_param_tag.
        if (YSQ_CLOSEBACK_PARAM.equals(closedCallBackEvent.getActionId())) {
            if (!(closedCallBackEvent.getReturnData() == null)) {
                final Object returnData = closedCallBackEvent.getReturnData();
                if (null != returnData) {
                    final List<Map<String, Object>> maps = (ArrayList<Map<String, Object>>) returnData;
                    String paramJson = JSON.toJSONString(maps);
                    this.getModel().setValue("ysq_sch_param", paramJson);
                }
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        String fieldKey = changeArgs.getProperty().getName();
        // Each watched field refreshes only what depends on it: the mode shows its controls, the
        // selected months limit the day list, and the process code reloads the version and
        // parameters.
        if ("ysq_schedule_mode".equals(fieldKey))
            initSchModelSels();
        else if ("ysq_month_selm".equals(fieldKey))
            initDaySels();
        else if ("ysq_proc_code".equals(fieldKey)) {
            //触发版本和参数
            initVerAndAgents(changeArgs);
        }
    }

    /**
     * 初始化调度模式
     */
    private void initSchModelSels() {
        // Hides every timing control first and then shows the set for the current mode, so
        // switching modes never leaves another mode's controls visible. A blank mode is replaced
        // by MIN and the mode field is refreshed. A mode without a branch here, such as TIME,
        // leaves every timing control hidden.
        final String schModel = (String) this.getModel().getValue("ysq_schedule_mode");
        final IFormView formView = this.getView();
        formView.setVisible(Boolean.FALSE, new String[]{"ysq_schedule_expre", "ysq_min_split", "ysq_hour_split", "ysq_sch_time", "ysq_week", "ysq_month_selm", "ysq_month_seld"});
        if (ScheduleModelEnums.CRON.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, new String[]{"ysq_schedule_expre"});
        } else if (kd.bos.dataentity.utils.StringUtils.isBlank(schModel) || ScheduleModelEnums.MIN.getCode().equals(schModel)) {
            this.getModel().setValue("ysq_schedule_mode", ScheduleModelEnums.MIN.getCode());
            formView.setVisible(Boolean.TRUE, new String[]{"ysq_min_split"});
            this.getView().updateView("ysq_schedule_mode");
        } else if (ScheduleModelEnums.HOUR.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, new String[]{"ysq_min_split", "ysq_hour_split"});
        } else if (ScheduleModelEnums.DAY.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, new String[]{"ysq_sch_time"});
        } else if (ScheduleModelEnums.WEEK.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, new String[]{"ysq_sch_time", "ysq_week"});
        } else if (ScheduleModelEnums.MONTH.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, new String[]{"ysq_sch_time", "ysq_month_selm", "ysq_month_seld"});
        }
    }

    /**
     * 日单选项的初始化。
     */
    private void initDaySels() {
        // maxVal is an exclusive bound, so 32 gives days 1 to 31. The first matching month wins,
        // and February is checked first: months "1,2,4" give 29 and days 1 to 28, while months
        // "1,4" give 31 and days 1 to 30. Blank months leave the day list as it was. A non-numeric
        // month entry makes parseInt throw NumberFormatException.
        int maxVal = 32;
        String selMonthStr = this.getModel().getDataEntity().getString("ysq_month_selm");
        if (StringUtils.isNotBlank(selMonthStr)) {
            String[] selMonthArr = selMonthStr.split(",");
            List<Integer> selMonthIntList = new ArrayList<>();
            for (String oneMonthStr : selMonthArr) {
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(oneMonthStr)) {
                    selMonthIntList.add(Integer.parseInt(oneMonthStr.trim()));
                }
            }
            if (selMonthIntList.contains(2)) {
                maxVal = 29;
            } else if (selMonthIntList.contains(4)) {
                maxVal = 31;
            } else if (selMonthIntList.contains(6)) {
                maxVal = 31;
            } else if (selMonthIntList.contains(9)) {
                maxVal = 31;
            } else if (selMonthIntList.contains(11)) {
                maxVal = 31;
            }
            ComboEdit daySel = this.getControl("ysq_month_seld");
            List<ComboItem> dataList = new ArrayList<>();
            for (int i = 1; i < maxVal; i++) {
                String valStr = String.valueOf(i);
                dataList.add(new ComboItem(new LocaleString(valStr), valStr));
            }
            daySel.setComboItems(dataList);
        }
    }

    /**
     * 初始化调度相关配置
     */
    private void initTimeConfigs(final DynamicObject data) {
        // Restores the mode-specific controls from the stored schedule. When the stored time or
        // command is empty, the value built from the form's current controls is used instead. A
        // null build result falls back to the command "0".
        final IDataModel dataModel = this.getModel();
        String schModel = data.getString("ysq_schedule_mode");
        String schTime = data.getString("ysq_schedule_time").equals("") ? ViewDataValueUtils.getValHourMinStr(dataModel, "ysq_sch_time") : data.getString("ysq_schedule_time");
        String cronExpression = ViewDataValueUtils.getValStr(dataModel, "ysq_schedule_expre");
        String minSplit = ViewDataValueUtils.getValStr(dataModel, "ysq_min_split");
        String hourSplit = ViewDataValueUtils.getValStr(dataModel, "ysq_hour_split");
        String week = ViewDataValueUtils.getValStr(dataModel, "ysq_week");
        String monthSelMonth = ViewDataValueUtils.getValStr(dataModel, "ysq_month_selm");
        String monthSelDay = ViewDataValueUtils.getValStr(dataModel, "ysq_month_seld");
        String[] scheduleCommandArr = CronExpressionUtils.buildCommands(schModel, cronExpression, minSplit, hourSplit, schTime, week, monthSelMonth, monthSelDay);
        if (null == scheduleCommandArr) scheduleCommandArr = new String[]{"0"};
        String schCommand = data.getString("ysq_schedule_command").equals("") ? scheduleCommandArr[0] : data.getString("ysq_schedule_command");
        if (ScheduleModelEnums.TIME.getCode().equals(schModel) || ScheduleModelEnums.CRON.getCode().equals(schModel)) {
            // 不处理
        } else if (ScheduleModelEnums.MIN.getCode().equals(schModel)) {
            // In MIN mode, the whole command is the minute interval.
            this.getModel().setValue("ysq_min_split", Integer.parseInt(schCommand));
        } else if (ScheduleModelEnums.HOUR.getCode().equals(schModel)) {
            // In HOUR mode, the schedule time holds the minute offset and the command holds the
            // hour interval. An empty time falls back to the current minute field.
            schTime = schTime.equals("") ? minSplit : schTime;
            this.getModel().setValue("ysq_min_split", Integer.parseInt(schTime));
            this.getModel().setValue("ysq_hour_split", Integer.parseInt(schCommand));
        } else if (ScheduleModelEnums.DAY.getCode().equals(schModel)) {
            this.getModel().setValue("ysq_sch_time", ViewDataValueUtils.parseStrToHourMinVal(schTime));
        } else if (ScheduleModelEnums.WEEK.getCode().equals(schModel)) {
            this.getModel().setValue("ysq_sch_time", ViewDataValueUtils.parseStrToHourMinVal(schTime));
            this.getModel().setValue("ysq_week", schCommand);
        } else if (ScheduleModelEnums.MONTH.getCode().equals(schModel)) {
            // A MONTH command holds days and months separated by one space; for example, "1,15
            // 3,6" gives days "1,15" and months "3,6". The months are set and initDaySels runs
            // before the days value is set, so the day list already offers those days.
            String[] dayAndMonthArr = schCommand.split(" ");
            String days = dayAndMonthArr[0];
            String months = dayAndMonthArr[1];
            this.getModel().setValue("ysq_sch_time", ViewDataValueUtils.parseStrToHourMinVal(schTime));
            this.getModel().setValue("ysq_month_selm", months);
            initDaySels();
            this.getModel().setValue("ysq_month_seld", days);
        }
    }

    private void bindProcess() {
        // Lists only activated applications whose code passes the standard-app license check. The
        // application name is the label and the process code is the value.
        final ComboEdit comboEdit = this.getControl("ysq_proc_code");
        final List<ComboItem> data = new ArrayList<>();
        String field = "ysq_proc_code" + "," + "ysq_app_name";
        DynamicObject[] processList =
                BusinessDataServiceHelper.load("ysq_app_mine",
                        field,
                        new QFilter[]{new QFilter("ysq_status", "=", "Activated")});
        for (DynamicObject dynamicObject : processList) {
            String code = dynamicObject.getString("ysq_proc_code");
            String name = dynamicObject.getString("ysq_app_name");
            // 同时满足 标准应用 和 已许可 的应用，才能绑定到调度中
            if (LicenseUtils.checkStdAppLicense(code)) {
                final ComboItem oneProcItem = new ComboItem(new LocaleString(name), code);
                data.add(oneProcItem);
            }
        }
        comboEdit.setComboItems(data);
    }

    /***
     * 绑定机器人 (当前组织以及子组织，能看到对应的机器人或标准机器人)
     *
     */
    private void bindAgent() {
        // Offers robots of type robot in the current organization and its subordinate
        // organizations, combined by OR with every standard robot. Each item is labelled with the
        // agent alias and stores the agent number as its value.
        List<ComboItem> data = new ArrayList<>();
        final ComboEdit agentCom = this.getControl("ysq_robots_sel");
        // 当前组织
        final long orgId = RequestContext.get().getOrgId();
        // 组合成一个 (子)组织列表
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        // 组织维度ID
        final String dimCode = "01";
        List<Long> childIds = OrgUnitServiceHelper.getAllSubordinateOrgs(dimCode, orgIds, true);
        // 过滤(子)组织
        QFilter robotFilter = new QFilter("ysq_agent_type", "=", "robot"); // 机器人
        QFilter standRobotFilter = new QFilter("ysq_agent_type", "=", "standardRobot"); // 标准机器人
        robotFilter.and(new QFilter("org", "in", childIds)); // 且 在(子)组织内
        robotFilter.or(standRobotFilter); // 或 标准机器人
        QFilter[] agentFilters = new QFilter[]{ robotFilter };// 组合完成
        // 查询数据库
        String field = "ysq_agent_alias" + "," + "ysq_agent_no";
        DynamicObject[] agentList = BusinessDataServiceHelper.load(
                "ysq_rpa_agent",
                field,
                agentFilters);
        for (DynamicObject dynamicObject : agentList) {
            Object code = dynamicObject.get("ysq_agent_no");
            Object name = dynamicObject.get("ysq_agent_alias");
            data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
        }
        agentCom.setComboItems(data);
    }

    /**
     * 设置调度名称，如果重复，则自动加数字。
     *
     * @param appName 应用名称
     */
    private void setSchName(String appName) {
        // Example: for application "A", the existing names "A调度计划1", "A调度计划3" and "A调度计划copy"
        // yield the numbers 1 and 3, so the new name is "A调度计划4". With no numbered name, the
        // suffix is 1.
        String schName = appName + "调度计划";
        QFilter schNameFilter = new QFilter("ysq_sch_name", "like", appName + "调度计划" + "%");
        DynamicObjectCollection schNameCollection =
                QueryServiceHelper.query("ysq_process_schedule", "ysq_sch_name", new QFilter[]{schNameFilter});
        ArrayList<Integer> nameList = new ArrayList<>();
        for (DynamicObject object : schNameCollection) {
            String name = object.getString("ysq_sch_name");
            String substring = name.substring(schName.length());
            if (substring.matches("[0-9]+")) {
                nameList.add(Integer.valueOf(substring));
            }
        }
        // Sorting in ascending order puts the largest number last, which the next statement reads.
        nameList.sort(Comparator.naturalOrder());
        if (nameList.size() > 0) {
            Integer nextNo = nameList.get(nameList.size() - 1) + 1;
            this.getModel().setValue("ysq_sch_name", appName + "调度计划" + nextNo);
        } else {
            this.getModel().setValue("ysq_sch_name", appName + "调度计划" + 1);
        }
    }

    /**
     * 打开参数选择页。
     */
    private void openParam(EventObject evt) {
        // Only a non-blank, parseable and non-empty JSON array of parameters opens the modal page;
        // every other case shows a tip. The schedule id is passed by string concatenation, so it
        // becomes "null" for a new schedule. The result returns through the YSQ_CLOSEBACK_PARAM
        // close callback.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schIdParam = (Long) formShowParameter.getCustomParam("id");
        final DynamicObject schInfo = getModel().getDataEntity();
        String param = schInfo.getString("ysq_sch_param");
        if (StringUtils.isNotBlank(param)) {
            JSONArray jsonArray = null;
            try {
                jsonArray = JSONArray.parseArray(param);
            } catch (Exception e) {
                log.info("运行参数解析错误：" + e.getMessage());
                this.getView().showTipNotification("运行参数解析错误。");
                return;
            }
            if (jsonArray == null || jsonArray.size() <= 0) {
                this.getView().showTipNotification("该流程暂无运行参数。");
                return;
            }
            final FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(YSQ_RPA_SCH_PARAM);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> map = new HashMap<>();
            map.put("ysq_sch_param_tag", param);
            map.put("id", schIdParam + "");
            showParameter.setCustomParams(map);
            showParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSEBACK_PARAM));
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification("该流程暂无运行参数。");
        }


    }

    /**
     * 检验调度是否已经产生，如果产生需要取消原来的调度。
     *
     * @return false 没有生成调度，可以直接编辑，true 已经生成调度，提示是否取消。
     */
    private boolean checkSchEdit() {
        // Only checks whether an id parameter was passed, not whether any job exists yet for the
        // schedule.
        boolean status = false;
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schIdParam = (Long) formShowParameter.getCustomParam("id");
        if (null != schIdParam) {
            status = true;
        }
        return status;
    }

    /**
     * 保存调度。
     *
     * @return true 保存成功，false 保存失败。
     */
    private boolean saveSchedule(DynamicObject dataObj) {
        // Validation runs in a fixed order. Each failure shows a tip and returns false before
        // anything is written: build the commands, derive the cron, check the cron, check that the
        // start is not after the end, and, for a new schedule only, check that the name is unused.
        // After these checks, both branches return true.
        final IDataModel viewModel = this.getModel();
        String schModel = viewModel.getValue("ysq_schedule_mode").toString();
        String cronExpression = ViewDataValueUtils.getValStr(viewModel, "ysq_schedule_expre");
        String minSplit = ViewDataValueUtils.getValStr(viewModel, "ysq_min_split");
        String hourSplit = ViewDataValueUtils.getValStr(viewModel, "ysq_hour_split");
        String schTime = ViewDataValueUtils.getValHourMinStr(viewModel, "ysq_sch_time");
        String week = ViewDataValueUtils.getValStr(viewModel, "ysq_week");
        String monthSelMonth = ViewDataValueUtils.getValStr(viewModel, "ysq_month_selm");
        String monthSelDay = ViewDataValueUtils.getValStr(viewModel, "ysq_month_seld");
        // 生成"命令"和"具体时间"
        String[] scheduleCommandArr = CronExpressionUtils.buildCommands(
                schModel,
                cronExpression, minSplit, hourSplit, schTime, week,
                monthSelMonth, monthSelDay);
        if (null == scheduleCommandArr) {
            this.getView().showTipNotification("调度时间设置格式错误，请重新设置。");
            return false;
        }
        // scheduleCommandArr holds the command at index 0 and the time at index 1. The cron
        // builder's result is read as the cron at index 1 and the description at index 2, both
        // here and in saveDbSchdule.
        String[] schConfigArr = CronExpressionUtils.getCronExpression(
                schModel, scheduleCommandArr[0], scheduleCommandArr[1]); // 1是Cron表达式，2是时间描述
        if (null == schConfigArr) {
            this.getView().showTipNotification("调度时间设置格式错误，请重新设置。");
            return false;
        }
        if (!TriggerTimeUtils.checkCronStr(schConfigArr[1])) {
            this.getView().showTipNotification("调度表达式解析错误，请重新设置。");
            return false;
        }
        // A blank user cron is replaced by the generated one, so the new-schedule branch always
        // registers its task job with a cron string.
        if (StringUtils.isBlank(cronExpression)) { // 美化cron
            cronExpression = schConfigArr[1];
        }
        // 调度生效/失效时间验证
        Date startDate = dataObj.getDate("ysq_start_time");
        Date endDate = dataObj.getDate("ysq_end_time");
        // Either date may be null. Only a start strictly after the end is rejected, so equal dates
        // pass.
        if (startDate != null && endDate != null && startDate.after(endDate)) {
            this.getView().showTipNotification("\"调度失效时间\"不得早于\"调度生效时间\"。");
            return false;
        }
        final String schName = dataObj.getString("ysq_sch_name");
        //检验是新增还是更新。
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String procCodeParam = (String) formShowParameter.getCustomParam("ysq_proc_code");
        //初始化流程信息。
        if (StringUtils.isBlank(procCodeParam)) { //新增流程
            QFilter qFilter = new QFilter("ysq_sch_name", "=", schName);
            boolean schNameCheck = QueryServiceHelper.exists("ysq_process_schedule", new QFilter[]{qFilter});
            if (schNameCheck) {
                this.getView().showTipNotification("调度名称已存在。");
                return false;
            }
            DynamicObject schSaveObject = BusinessDataServiceHelper.newDynamicObject("ysq_process_schedule");
            // The id is generated before saving because the task job and plan are registered
            // against it, and disposeParam keys attachments on it.
            long lid = ID.genLongId();
            String procCode = dataObj.getString("ysq_proc_code");
            schSaveObject.set("id", lid);
            schSaveObject.set("ysq_proc_code", procCode);
            final Date startTime = (Date) this.getModel().getValue("ysq_start_time");
            final Date endTime = (Date) this.getModel().getValue("ysq_end_time");
            // addTaskJob returns the job id at index 0 and the plan id at index 1, and both are
            // parsed as longs.
            String[] jobPlanIds = ScheduleUtils.addTaskJob(lid, startTime, endTime, cronExpression, schName);
            schSaveObject.set("ysq_kd_jobid", Long.valueOf(jobPlanIds[0]));
            schSaveObject.set("ysq_kd_planid", Long.valueOf(jobPlanIds[1]));
            schSaveObject.set("ysq_status", "yes");
            //设置调度状态。
            saveDbSchdule(dataObj, schSaveObject, scheduleCommandArr, schConfigArr);
            return true;
        } else {
            Long lid = (Long) formShowParameter.getCustomParam("id");
            String croeNew = schConfigArr[1];
            final Date startTime = (Date) this.getModel().getValue("ysq_start_time");
            final Date endTime = (Date) this.getModel().getValue("ysq_end_time");
            // The record is looked up by its current id, start, end and cron. A match means the
            // timing did not change, so the existing task job is kept. Any difference deletes the
            // old job and plan and registers a new pair with the new cron.
            QFilter idFilter = new QFilter("id", "=", lid);
            QFilter startFilter = new QFilter("ysq_start_time", "=", startTime);
            QFilter endFilter = new QFilter("ysq_end_time", "=", endTime);
            QFilter cronFilter = new QFilter("ysq_schedule_expre", "=", croeNew);
            QFilter[] qFilters = {idFilter, startFilter, endFilter, cronFilter};
            boolean exists = QueryServiceHelper.exists("ysq_process_schedule", qFilters);
            DynamicObject schDynObj = null;
            try {
                schDynObj = BusinessDataServiceHelper.loadSingle(lid, "ysq_process_schedule");
            } catch (Exception e) {
                log.debug(e.getMessage());
                schDynObj = null;
            }
            if (schDynObj == null) {
                this.getView().showTipNotification("调度已不存在，请重新设置");
                return false;
            }
            if (!exists) {
                // 查找该调度任务，并删除。
                Long jobId = (Long) schDynObj.get("ysq_kd_jobid");
                Long palinId = (Long) schDynObj.get("ysq_kd_planid");
                // The old job and plan are deleted before the new pair is registered. The new ids
                // then replace the stored ones on the record.
                ScheduleUtils.delTaskJob(jobId.toString(), palinId.toString());
                String[] jobPlanIds = ScheduleUtils.addTaskJob(lid, startTime, endTime, croeNew, schName);
                schDynObj.set("ysq_kd_jobid", Long.valueOf(jobPlanIds[0]));
                schDynObj.set("ysq_kd_planid", Long.valueOf(jobPlanIds[1]));
            }
            saveDbSchdule(dataObj, schDynObj, scheduleCommandArr, schConfigArr);
            return true;
        }
    }

    /**
     * 保存调度信息至DB中
     */
    private void saveDbSchdule(DynamicObject dataEntity, DynamicObject schSaveObject, String[] scheduleCommandArr, String[] schConfigArr) {
        // 调度配置执行机器人范围的处理
        String robotsNoSel = dataEntity.getString("ysq_exec_robots_no_sel");
        schSaveObject.set("ysq_exec_robots_no_sel", robotsNoSel);
        if (RobotRangeEnums.DEFAULT.getCode().equals(robotsNoSel)) {
            schSaveObject.set("ysq_exec_robots_no_tag", robotsNoSel);
            schSaveObject.set("ysq_robots_sel", null);
        } else {
            StringBuilder robots = new StringBuilder();
            String robotsSel = dataEntity.getString("ysq_robots_sel");
            final String[] split = robotsSel.split(",");
            for (final String robotNo : split) {
                if (StringUtils.isNotBlank(robotNo)) {
                    robots.append("-");
                    robots.append(robotNo);
                    robots.append("-");
                    robots.append(",");
                }
            }
            robots.deleteCharAt(robots.length() - 1);
            schSaveObject.set("ysq_exec_robots_no_tag", robots.toString());
            schSaveObject.set("ysq_robots_sel", dataEntity.getString("ysq_robots_sel"));
        }
        //设置流程相关属性。
        final Object proCode = dataEntity.get("ysq_proc_code");
        if (null != proCode) {
            final String procCodeStr = proCode.toString();
            if (StringUtils.isNotBlank(procCodeStr)) {
                final QFilter proFilter = new QFilter("ysq_proc_code", "=", procCodeStr);
                final QFilter[] proFilters = new QFilter[]{ proFilter };
                final String field = "ysq_proc_ver" + "," + "ysq_proc_name" + "," + "ysq_proc_type";
                final DynamicObject[] processList =
                        BusinessDataServiceHelper.load("ysq_rpa_process", field, proFilters);
                if (null != processList && processList.length > 0) {
                    final DynamicObject process = processList[0];
                    String procVer = process.get("ysq_proc_ver").toString();
                    if (StringUtils.isNotBlank(procVer)) {
                        schSaveObject.set("ysq_proc_ver", procVer);
                    }
                    final Long proId = process.getLong("id");
                    schSaveObject.set("ysq_proc_fid", proId);
                    final String procName = process.getString("ysq_proc_name");
                    schSaveObject.set("ysq_proc_name", procName);
                    final String procType = process.getString("ysq_proc_type");
                    schSaveObject.set("ysq_sch_type", procType);
                }
            }
        }
        // The command and time are stored so that initTimeConfigs can restore the controls when
        // the schedule is edited again.
        schSaveObject.set("ysq_schedule_command", scheduleCommandArr[0]);
        schSaveObject.set("ysq_schedule_time", scheduleCommandArr[1]);
        String exper = schConfigArr[1];
        schSaveObject.set("ysq_schedule_expre", exper);
        schSaveObject.set("ysq_sch_expre_desc", schConfigArr[2]);
        Date startTime = dataEntity.getDate("ysq_start_time");
        Date endTime = dataEntity.getDate("ysq_end_time");
        schSaveObject.set("ysq_start_time", startTime);
        // The stored start time stays null; only the next-run calculation uses the current time in
        // its place.
        if (null == startTime) { // 生效时间为空时，以当前时间计算下次执行时间
            startTime = new Date();
        }
        schSaveObject.set("ysq_end_time", endTime);
        if (null == endTime) {
            final Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(new Date());
            endCalendar.add(Calendar.YEAR, 200);
            endTime = endCalendar.getTime();
        }
        // The next run time is the first fire time of the stored cron after the start time, or
        // null if there is none.
        Date nextExeTime = getNextExeTime(exper, startTime);
        schSaveObject.set("ysq_next_exe_time", nextExeTime);
        // The raw JSON parameters are copied here and turned into the encoded tag by disposeParam.
        // That call needs the record id already set, and it runs before the save so the encoded
        // tag is what gets written.
        String schParam = dataEntity.getString("ysq_sch_param");
        if (StringUtils.isNotBlank(schParam)) {
            schSaveObject.set("ysq_sch_param_tag", schParam);
        }
        disposeParam(schSaveObject);
        // These fields are overwritten on every save, updates included: status A and the current
        // org. The current user becomes the creator of a new schedule only.
        schSaveObject.set("billstatus", "A");
        if (schSaveObject.get("creator") == null) {
            schSaveObject.set("creator", RequestContext.get().getCurrUserId());
        }
        schSaveObject.set("org", RequestContext.get().getOrgId());
        // Priority, studio version, script and the start-reissue flag are fixed for every schedule
        // saved here. The remaining fields come from the form.
        schSaveObject.set("ysq_priority", "middle");
        schSaveObject.set("ysq_schedule_mode", dataEntity.getString("ysq_schedule_mode"));
        schSaveObject.set("ysq_sch_name", dataEntity.getString("ysq_sch_name"));
        schSaveObject.set("ysq_studio_ver", "2020.3.0.0");
        schSaveObject.set("ysq_script", "workday");
        schSaveObject.set("ysq_start_reissue", "yes");
        schSaveObject.set("ysq_sch_job_nums", dataEntity.getInt("ysq_sch_job_nums"));
        schSaveObject.set("ysq_fail_try_times", dataEntity.getInt("ysq_fail_try_times"));
        schSaveObject.set("ysq_auto_stop_time", dataEntity.getInt("ysq_auto_stop_time"));
        SaveServiceHelper.save(new DynamicObject[]{schSaveObject});
    }

    /**
     * 取消之前的调度任务。
     */
    private void cancelJob(Long schId) {
        // Finds the schedule's jobs still in PENDING status and records each one as CANCELLED in
        // JobStatusCache, with this plugin's class name as the source.
        QFilter schFilter = new QFilter("ysq_sch_fid", "=", schId);
        QFilter typeFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
        final DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job",
                "id," + "ysq_job_no",
                new QFilter[]{ schFilter, typeFilter });
        for (DynamicObject job : jobsData) {
            final Long jobId = job.getLong("id");
            final String jobNo = job.getString("ysq_job_no");
            JobStatusCache.getInstance().chacheStatus(jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(), this.getClass().getName());
        }
    }

    /**
     * 获取最近的下次执行时间
     */
    private Date getNextExeTime(String cron, Date lastDate) {
        // Asks for a single fire time after lastDate and returns it, or null when the list is
        // empty.
        List<Date> nextTimes = TriggerTimeUtils.findNextTimes(cron, 1, lastDate);
        if (!nextTimes.isEmpty()) {
            return nextTimes.get(0);
        } else {
            return null;
        }
    }

    /**
     * 上传完文件之后，保存附件到对应的表单。
     * <p>
     * 调用系统的接口来保存附件到入参的单据。需要先保存文件到服务器，然后再
     * 上传附件到入参的单据[]
     */
    private void disposeParam(DynamicObject dataObj) {
        // Each "file" parameter whose value contains "/temp" is moved to the file service under
        // this schedule's id, and its value is replaced by the permanent path. The first existing
        // attachment for that parameter name is removed, and the new file is uploaded as that
        // parameter's attachment with a fixed size of 1000. The whole list is then written back as
        // base64-encoded JSON.
        String param = dataObj.getString("ysq_sch_param_tag");
        if (StringUtils.isBlank(param)) return;
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) JSONArray.parseObject(param, ArrayList.class);
        for (Map<String, Object> paramsVo : dataList) {
            if ("file".equals(paramsVo.get("Type")) && null != paramsVo.get("Value") && paramsVo.get("Value").toString().contains("/temp")) {
                List<Map<String, Object>> files = new ArrayList<>();
                String filePath = AttachmentServiceHelper.saveTempToFileService(paramsVo.get("Value").toString(), "ysq_rpamc", "ysq_process_schedule", dataObj.get("id"), paramsVo.get("FileExtName").toString());
                Map<String, Object> filePathMap = new HashMap<>();
                filePathMap.put("url", filePath);
                filePathMap.put("name", paramsVo.get("FileExtName").toString());
                filePathMap.put("size", 1000);
                filePathMap.put("uid", filePath);
                files.add(filePathMap);
                paramsVo.put("Value", filePath);
                //删除原来附件
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_process_schedule", dataObj.get("id"), paramsVo.get("Name").toString());
                if (attachments.size() > 0) {
                    // The attachment id is the part of the stored url after the first "=/" and
                    // before the next "&"; for example, a url ending "?path=/a/b.txt&v=1" gives
                    // "a/b.txt".
                    String[] urls = attachments.get(0).get("url").toString().split("=/");
                    String[] params = urls[1].split("&");
                    AttachmentServiceHelper.remove("ysq_process_schedule", dataObj.get("id"), params[0]);
                }
                //上传新的附件
                AttachmentServiceHelper.upload("ysq_process_schedule",
                        dataObj.get("id"),
                        paramsVo.get("Name").toString(),
                        files);
            }
        }
        param = JSON.toJSONString(dataList);
        if (StringUtils.isNotBlank(param)) {
            String baseParam = IsearchFileUtils.paramsBase64(param);
            dataObj.set("ysq_sch_param_tag", baseParam);
        }
    }

    /**
     * 根据选择的流程编码更新版本以及运行参数。
     */
    private void initVerAndAgents(PropertyChangedArgs changeArgs) {
        // Only the first change entry is used, and a null new value changes nothing.
        ChangeData[] change = changeArgs.getChangeSet();
        if (null != change && change.length > 0) {
            final Object newValue = change[0].getNewValue();
            if (null != newValue) {
                String procCode = newValue.toString();
                //1. 初始化版本
                this.updateProcVer(procCode);
                //2. 初始化参数。
                this.upDateParams(procCode);
            }
        }
    }

    public void updateProcVer(String procCode) {
        // Takes the version from the first ysq_rpa_process_ver record returned for the code. With
        // no record, the version field is left as it was.
        QFilter verFileter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject[] procVers = BusinessDataServiceHelper.load("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{verFileter});
        if (null != procVers && procVers.length > 0) {
            this.getModel().setValue("ysq_proc_ver", procVers[0].getString("ysq_proc_ver"));
            this.getView().updateView("ysq_proc_ver");
        }
    }

    /**
     * 更新参数的相关信息。
     */
    private void upDateParams(String procCode) {
        // A process with parameters shows the parameter button and the description panel and
        // rebuilds the parameter table. A process without parameters clears ysq_sch_param and
        // hides both. A blank code or an unknown process changes nothing.
        if (StringUtils.isNotBlank(procCode)) {
            QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
            DynamicObject procObject = QueryServiceHelper.queryOne("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{qFilter});
            if (procObject != null) {
                String params = procObject.getString("ysq_param_tag");
                final DynamicObject schInfo = getModel().getDataEntity();
                if (StringUtils.isNotBlank(params)) {
                    schInfo.set("ysq_sch_param", params);
                    this.getView().setVisible(true, new String[]{YSQ_PARAM_SAVE});
                    //参数说明内容刷新
                    this.getView().setVisible(true, new String[]{YSQ_PARAM_FLEX});
                    bindParamsTable();
                    // The data entity is fetched again and placed in the model's entry cache, and
                    // the whole view is then refreshed so the rebuilt rows and values are shown.
                    this.getModel().getDataEntity(true);
                    final DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    dynamicObjectCollection.add(schInfo);
                    getModel().updateEntryCache(dynamicObjectCollection);
                    this.getView().updateView();
                } else {
                    schInfo.set("ysq_sch_param", "");
                    this.getView().setVisible(false, new String[]{YSQ_PARAM_SAVE});
                    //参数说明内容隐藏。
                    this.getView().setVisible(false, new String[]{YSQ_PARAM_FLEX});
                }
            }
        }
    }

    private void bindParamsTable() {
        // Clears the parameter entry and then adds one row per parameter that
        // IsearchFileUtils.analysisParam parses from ysq_sch_param.
        this.getModel().getEntryEntity(KEY_PARAMS_TABLES).clear();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_PARAMS_TABLES);
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get(KEY_PARAMS_TABLES);
        EntryType entryType = (EntryType) entryProp.getItemType();
        final DynamicObject schData = this.getModel().getDataEntity();
        if (schData == null) return;
        String param = schData.getString("ysq_sch_param");
        List<ParamsVo> list = IsearchFileUtils.analysisParam(param);
        for (final ParamsVo paramsVo : list) {
            DynamicObject entry = new DynamicObject(entryType);
            entry.set("ysq_params_name", paramsVo.getParamsName());
            entry.set("ysq_params_desc", paramsVo.getParamsDesc());
            entry.set("ysq_params_type", paramsVo.getParamsType());
            //checkbox默认为false
            if ("checkbox".equals(paramsVo.getParamsType()) && StringUtils.isBlank(paramsVo.getParamsDefValue())) {
                entry.set("ysq_params_def_value", "false");
            } else {
                entry.set("ysq_params_def_value", paramsVo.getParamsDefValue());
            }
            String paramsRequired = paramsVo.getParamsRequired();
            String blStr = "否";
            // A required flag of "1" shows 是; any other value, or a blank flag, shows 否.
            if (StringUtils.isNotBlank(paramsRequired) && paramsRequired.equalsIgnoreCase("1")) {
                blStr = "是";
            }
            entry.set("ysq_params_required", blStr);
            entry.set("ysq_params_help", paramsVo.getParamsHelp());
            rows.add(entry);
        }
    }

}
