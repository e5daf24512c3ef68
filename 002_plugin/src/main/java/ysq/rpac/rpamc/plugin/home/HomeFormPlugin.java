/*
 * Feeds the job dashboard. Its labels show the total job count, the count for each status and the
 * summed run time for the current org from a start date onward. The start date comes from the
 * date-type radio (today, this week's Monday, the first of this month) or from the date picker.
 * Every change or reset recomputes all three through setJobCount, setRunTime and setJobLabels with
 * the same date. When the start lies before the current month, compareDate adds an upper bound at
 * the end of that start month. Clicking a count label opens the job list in a new tab, passing the
 * org, status and date selection.
 */
package ysq.rpac.rpamc.plugin.home;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;

public class HomeFormPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(HomeFormPlugin.class);

    private static final String YSQ_LABEL_JOB_NUM = "ysq_label_job_num";
    private static final String YSQ_LABEL_JOB_RUN = "ysq_label_job_run";
    private static final String YSQ_LABEL_JOB_SUCC = "ysq_label_job_succ";
    private static final String YSQ_LABEL_JOB_FAIL = "ysq_label_job_fail";
    private static final String YSQ_LABEL_JOB_PEND = "ysq_label_job_pend";
    private static final String YSQ_LABEL_JOB_TIME = "ysq_label_job_time";
    private static final String YSQ_LABEL_TIME_UNIT = "ysq_label_time_unit";
    private static final String YSQ_JOB_DATE = "ysq_job_date";
    private static final String YSQ_REFRESH = "ysq_refresh";
    private static final String YSQ_DATE_TYPE = "ysq_datetype";

    private static String customDate="";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs on every bind before any count is computed, with the "start" argument passed to the
        // process check and schedule start.
        ProcessServiceHelper.checkProcExistAndStartSchedule("start"); // 校验流程、启动后台任务
        setJobCount(getTodayDate());
        setRunTime(getTodayDate());
        setJobLabels(getTodayDate());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册作业实例各类的点击监听器事件
        Label jobNumLabel = this.getView().getControl(YSQ_LABEL_JOB_NUM);
        Label jobRunLabel = this.getView().getControl(YSQ_LABEL_JOB_RUN);
        Label jobSuccLabel = this.getView().getControl(YSQ_LABEL_JOB_SUCC);
        Label jobFailLabel = this.getView().getControl(YSQ_LABEL_JOB_FAIL);
        Label jobPendLabel = this.getView().getControl(YSQ_LABEL_JOB_PEND);
        jobNumLabel.addClickListener(this);
        jobRunLabel.addClickListener(this);
        jobSuccLabel.addClickListener(this);
        jobFailLabel.addClickListener(this);
        jobPendLabel.addClickListener(this);

        // The refresh button and the date picker are registered by key through addClickListeners,
        // while the five count labels above are registered on their controls.
        this.addClickListeners(YSQ_REFRESH); // 重置按钮注册监听器事件
        this.addClickListeners(YSQ_JOB_DATE); // 时间选择器注册监听器事件
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取字段标识
        String fieldKey = e.getProperty().getName();

        // 日期圆点类型变化，则按类型刷新作业看板数据
        if (YSQ_DATE_TYPE.equals(fieldKey)) {
            // Values other than today, week and month, such as custom, leave the labels unchanged
            // here; picked dates are handled by the YSQ_JOB_DATE branch below.
            String dateType = getModel().getValue(YSQ_DATE_TYPE).toString();
            if (StringUtils.equals("today", dateType)) {
                Date todayDate = getTodayDate();
                setJobCount(todayDate);
                setRunTime(todayDate);
                setJobLabels(todayDate);
            } else if (StringUtils.equals("week", dateType)) {
                Date weekStartDate = getWeekStartDate();
                setJobCount(weekStartDate);
                setRunTime(weekStartDate);
                setJobLabels(weekStartDate);
            } else if (StringUtils.equals("month", dateType)) {
                Date monthDate = getMonthDate();
                setJobCount(monthDate);
                setRunTime(monthDate);
                setJobLabels(monthDate);
            }
        }

        // 时间选择器选择了日期，则刷新作业看板信息
        if (YSQ_JOB_DATE.equals(fieldKey)) {
            Date value = (Date) getModel().getValue(YSQ_JOB_DATE);
            if (value == null) { // 如果清空了时间选择器，则重置时间为今日，圆点类型也为今日
                setJobCount(getTodayDate());
                setRunTime(getTodayDate());
                setJobLabels(getTodayDate());
                getModel().setValue(YSQ_DATE_TYPE, "today");
                return; // 空日期不进入下方查询
            }
            // A picked date is used as the start as is. compareDate decides whether an
            // end-of-month bound is added.
            setJobCount(value);
            setRunTime(value);
            setJobLabels(value);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (YSQ_REFRESH.equals(control.getKey())) { // 如果点击了日期重置按钮，则清空时间选择器，恢复为今日，日期圆点类型恢复为今日
            // Clears the picker first, then recomputes for today and sets the radio back to today,
            // so the picker and the radio agree.
            getModel().setValue(YSQ_JOB_DATE, "");
            Date todayDate = getTodayDate();
            setJobCount(todayDate);
            setRunTime(todayDate);
            setJobLabels(todayDate);
            getModel().setValue(YSQ_DATE_TYPE, "today");
        }
        // The total label passes a null status, so the list receives no status value. Each of the
        // other labels passes its own status code.
        if (YSQ_LABEL_JOB_NUM.equals(control.getKey())) {
            toJobListPage(null);
        }
        if (YSQ_LABEL_JOB_RUN.equals(control.getKey())) {
            toJobListPage(RpaJobStatusEnums.RUNNING.getCode());
        }
        if (YSQ_LABEL_JOB_SUCC.equals(control.getKey())) {
            toJobListPage(RpaJobStatusEnums.SUCCESS.getCode());
        }
        if (YSQ_LABEL_JOB_FAIL.equals(control.getKey())) {
            toJobListPage(RpaJobStatusEnums.FAILED.getCode());
        }
        if (YSQ_LABEL_JOB_PEND.equals(control.getKey())) {
            toJobListPage(RpaJobStatusEnums.PENDING.getCode());
        }
    }

    /**
     * 跳转到作业实例列表
     *
     * @param status 作业状态
     */
    private void toJobListPage(String status) {
        // Opens the ysq_rpa_job list in a new main tab. The current org id, the status and the
        // radio value go across as custom params.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("ysq_rpa_job");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Long dptId = getDptId();

        // 给作业实例列表插件赋默认参数：当前部门、作业状态、日期圆点信息、选择器日期
        listShowParameter.setCustomParam("dptIds",dptId);
        listShowParameter.setCustomParam("ysq_status", status);
        Object dateTypeObj = getModel().getValue(YSQ_DATE_TYPE);
        String dateType = dateTypeObj.toString();
        listShowParameter.setCustomParam("dateType", dateType);
        // The picked date is passed only in custom mode with a non-null picker value, formatted as
        // yyyy-MM-dd HH:mm:ss. In other modes the list gets only dateType.
        if ("custom".equals(dateType) && getModel().getValue(YSQ_JOB_DATE) != null) { // 日期圆点是自定义的且已选日期，则取选择器的日期传递到作业实例列表
            Object value = getModel().getValue(YSQ_JOB_DATE);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = formatter.format(value);
            listShowParameter.setCustomParam("customDate", date);
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * 设置运行作业总数
     *
     * @param date 传入起始日期
     */
    private void setJobCount(Date date) {
        // Counts jobs of the current org whose job time is at or after date, leaving out the
        // standard job type.
        QFilter jobTimeFilter = new QFilter("ysq_job_time", QCP.large_equals, date);
        QFilter typeFilter = new QFilter("ysq_com_job_type", QCP.not_equals, "standard");
        QFilter dptFilter = new QFilter("org", QCP.in, this.getDptId());

        QFilter dateEndFilter = null;
        if (compareDate(date)) { // 起始日期早于本月时（本周一除外），上限取起始日期所在月的月底
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formatDate = sdf.format(date);
            // Reads year and month back from the formatted text: positions 0 to 4 hold yyyy and
            // positions 5 to 7 hold MM.
            int year = Integer.parseInt(formatDate.substring(0, 4));
            int month = Integer.parseInt(formatDate.substring(5, 7));
            dateEndFilter = new QFilter("ysq_job_time", QCP.less_equals, getLastDayOfMonth(year, month));
        }
        // dateEndFilter stays null when compareDate is false, so only the start bound limits the
        // time range.
        QFilter[] filters = {jobTimeFilter, dptFilter, dateEndFilter, typeFilter};
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_job", "id", filters);
        int size = query.size();
        Label numLabel = this.getView().getControl(YSQ_LABEL_JOB_NUM);
        numLabel.setText(size + "");
    }

    /**
     * 设置各个状态的作业数量
     *
     * @param date 传入起始日期
     */
    private void setJobLabels(Date date) {
        // Fills the four status labels, each through its own getJobCountByStatus query with the
        // same start date.
        Label runLabel = this.getView().getControl(YSQ_LABEL_JOB_RUN);
        Label succLabel = this.getView().getControl(YSQ_LABEL_JOB_SUCC);
        Label failLabel = this.getView().getControl(YSQ_LABEL_JOB_FAIL);
        Label pendLabel = this.getView().getControl(YSQ_LABEL_JOB_PEND);

        runLabel.setText(getJobCountByStatus(RpaJobStatusEnums.RUNNING.getCode(), date) + "");
        succLabel.setText(getJobCountByStatus(RpaJobStatusEnums.SUCCESS.getCode(), date) + "");
        failLabel.setText(getJobCountByStatus(RpaJobStatusEnums.FAILED.getCode(), date) + "");
        pendLabel.setText(getJobCountByStatus(RpaJobStatusEnums.PENDING.getCode(), date) + "");
    }

    /**
     * 设置运行时长总数
     */
    private void setRunTime(Date date) {
        // Sums ysq_run_time_sec over finished jobs (success, failed and stopped) from the start
        // date. Unlike the count queries, it has no filter that leaves out the standard job type.
        ArrayList<String> statusList = new ArrayList<>();
        statusList.add(RpaJobStatusEnums.SUCCESS.getCode());
        statusList.add(RpaJobStatusEnums.FAILED.getCode());
        statusList.add(RpaJobStatusEnums.STOPPED.getCode());
        QFilter statusFilter = new QFilter("ysq_status", QCP.in, statusList);
        QFilter dateFilter = new QFilter("ysq_job_time", QCP.large_equals, date);
        QFilter dptFilter = new QFilter("org", QCP.in, this.getDptId());
        QFilter dateEndFilter = null;
        if (compareDate(date)) { // 起始日期早于本月时（本周一除外），上限取起始日期所在月的月底
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formatDate = sdf.format(date);
            int year = Integer.parseInt(formatDate.substring(0, 4));
            int month = Integer.parseInt(formatDate.substring(5, 7));
            dateEndFilter = new QFilter("ysq_job_time", QCP.less_equals, getLastDayOfMonth(year, month));
        }
        QFilter[] filters = {statusFilter, dateFilter, dptFilter, dateEndFilter};
        DynamicObjectCollection collection = QueryServiceHelper.query("ysq_rpa_job", "ysq_run_time_sec", filters);
        int total = 0;
        for (DynamicObject dynamicObject : collection) {
            total += dynamicObject.getInt("ysq_run_time_sec");
        }
        Label jobTimeLabel = this.getView().getControl(YSQ_LABEL_JOB_TIME);
        Label timeUnitLabel = this.getView().getControl(YSQ_LABEL_TIME_UNIT);

        // TODO 待优化
        String timeUnit = "秒";
        // Integer division picks a single unit. 7300 seconds shows as 2 hours, exactly 3600 as 60
        // minutes, 90 as 1 minute and 45 as 45 seconds.
        if (total > 3600) {
            total = total / 3600;
            timeUnit = "小时";
        } else if (total > 60) {
            total = total / 60;
            timeUnit = "分钟";
        }
        jobTimeLabel.setText(total + "");
        timeUnitLabel.setText(timeUnit + "");
    }

    /**
     * 根据状态获取各个状态的作业数
     *
     * @param status 作业状态
     * @param date 起始时间
     * @return 作业数
     */
    private String getJobCountByStatus(String status, Date date) {
        // Uses the same filters as setJobCount plus an exact status match, and returns the row
        // count as text for the label.
        QFilter statusFilter = new QFilter("ysq_status", QCP.equals, status);
        QFilter dateFilter = new QFilter("ysq_job_time", QCP.large_equals, date);
        QFilter dptFilter = new QFilter("org", QCP.in, this.getDptId());
        QFilter typeFilter = new QFilter("ysq_com_job_type", QCP.not_equals, "standard");

        QFilter dateEndFilter = null;
        // 起始日期早于本月时（本周一除外），上限取起始日期所在月的月底
        if (compareDate(date)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formatDate = sdf.format(date);
            int year = Integer.parseInt(formatDate.substring(0, 4));
            int month = Integer.parseInt(formatDate.substring(5, 7));
            dateEndFilter = new QFilter("ysq_job_time", QCP.less_equals, getLastDayOfMonth(year, month));
        }

        QFilter[] filters = {statusFilter, dateFilter, dptFilter, dateEndFilter, typeFilter};
        DynamicObjectCollection rs = QueryServiceHelper.query("ysq_rpa_job", "id", filters);
        return rs.size() + "";
    }

    /**
     * 获取当前登录部门
     *
     * @return 部门ID
     */
    private Long getDptId() {
        // The org in the request context stands for the department in every filter and in the list
        // parameters.
        return RequestContext.get().getOrgId();
    }

    /**
     * 取今日起始日期
     */
    private static Date getTodayDate() {
        // Gives midnight at the start of the current day in the JVM default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // 清除毫秒数
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 取本周起始日期
     */
    private static Date getWeekStartDate() {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so after subtracting 1, Sunday is 0 and
        // Monday is 1. Wednesday gives 3 and num = -2, and Sunday goes back 6 days, so the result
        // is this week's Monday at midnight.
        Calendar calendar = Calendar.getInstance();
        // 获取今天是本周的第几天
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // 要调到一周的第一天,需要减去的天数

        int num = 0;
        if (dayOfWeek == 1) {
            num = 0;
        } else if (dayOfWeek == 0) {
            num = -6;
        } else {
            num = 1 - dayOfWeek;
        }
        // 本周一的日期
        calendar.add(Calendar.DATE, num);
        // 清空小时、分钟、秒
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 取本月起始日期
     */
    private static Date getMonthDate() {
        // Setting MONTH to its own value leaves it unchanged. Only the day is moved to the first
        // and the time of day to midnight.
        Calendar calendar = Calendar.getInstance();
        // 取当前月的第一天
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // 清空小时、分钟、秒
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /**
     * 根据年月取这个月的月底日期
     */
    private static Date getLastDayOfMonth(int year, int month) {
        // The day is set to 1 before the year and month, so a current day such as the 31st cannot
        // roll the calendar into the next month when the target month is shorter. The month
        // argument is 1-based: month 2 becomes Calendar index 1, getActualMaximum then gives 28 or
        // 29, and the time is set to 23:59:59.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // 设置年份
        cal.set(Calendar.YEAR, year);
        // 设置月份
        cal.set(Calendar.MONTH, month - 1); // 注意：月份从0开始
        // 获取指定年份和月份的最后一天
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // 设置为指定年份和月份的最后一天
        cal.set(Calendar.DAY_OF_MONTH, lastDay);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTime();
    }

    /**
     * 判断所选日期是否早于本月起始日期；本周一在上月时不算，本周计到现在
     */
    private boolean compareDate(Date selDate) {
        // True only when selDate is before the first of this month and is not this week's Monday.
        // In week mode with Monday in the previous month the result is false, so the week counts
        // up to now. A picked day two months back gives true, which adds that month's last day as
        // the upper bound.
        Date monthDate = getMonthDate();
        return monthDate.after(selDate) && !selDate.equals(getWeekStartDate());
    }
}
