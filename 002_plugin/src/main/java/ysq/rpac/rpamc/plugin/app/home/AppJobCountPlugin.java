/*
 * Drives a home-page card that counts standard RPA jobs for the user's department from a start
 * date onward and totals their run time. Form binding, a change to the date type or to the picked
 * date, and the refresh button each end in queryAppJobCount. That method queries ysq_rpa_job and
 * writes the job count, the summed run time and its unit into three labels. Start dates come from
 * the static Calendar helpers below. Clicking the count label opens the job list in a new tab,
 * carrying the chosen date type and, for custom, the picked date.
 */
package ysq.rpac.rpamc.plugin.app.home;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

public class AppJobCountPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(AppJobCountPlugin.class);

    /**
     * Keys used to look up the form's controls and model fields by string through getControl and
     * getValue.
     */
    private static final String YSQ_LABEL_JOB_NUM = "ysq_label_job_num";
    private static final String YSQ_LABEL_JOB_TIME = "ysq_label_job_time";
    private static final String YSQ_REFRESH = "ysq_refresh";
    private static final String YSQ_DATETYPE = "ysq_datetype";
    private static final String YSQ_JOB_DATE = "ysq_job_date";
    private static final String YSQ_LABEL_TIME_UNIT = "ysq_label_time_unit";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The card opens on today's figures, counting from local midnight.
        queryAppJobCount(getTodayDate());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label appJobNumLabel = this.getView().getControl(YSQ_LABEL_JOB_NUM);
        Label appJobTimeLabel = this.getView().getControl(YSQ_LABEL_JOB_TIME);
        // Both labels get a direct click listener so clicks on them reach click(); the refresh and
        // date-type controls are wired by key instead.
        appJobNumLabel.addClickListener(this);
        appJobTimeLabel.addClickListener(this);
        // 刷新列表
        this.addClickListeners(YSQ_REFRESH);
        this.addClickListeners(YSQ_DATETYPE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Each named range maps to its start date: today's midnight, this week's Monday, or the
        // first of this month. Any other value, such as custom, runs no query here and is left to
        // the picked-date branch below.
        if (YSQ_DATETYPE.equals(fieldKey)) {
            String dateType = this.getModel().getValue(YSQ_DATETYPE).toString();
            if (StringUtils.equals("today", dateType)) {
                queryAppJobCount(getTodayDate());
            } else if (StringUtils.equals("week", dateType)) {
                queryAppJobCount(getWeekStartDate());
            } else if (StringUtils.equals("month", dateType)) {
                queryAppJobCount(getMonthDate());
            }
        }
        if (YSQ_JOB_DATE.equals(fieldKey)) {
            Date value = (Date) this.getModel().getValue(YSQ_JOB_DATE);
            // Clearing the picked date falls back to today and resets the type to match; the
            // return keeps queryAppJobCount from running with a null start.
            if (value == null) {
                queryAppJobCount(getTodayDate());
                this.getModel().setValue(YSQ_DATETYPE, "today");
                return;
            }
            queryAppJobCount(value);
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control)evt.getSource();
        // 刷新
        if (YSQ_REFRESH.equals(control.getKey())) {
            // Refresh always goes back to today's range, whatever type or date was chosen before.
            this.getModel().setValue(YSQ_DATETYPE, "today");
            queryAppJobCount(getTodayDate());
        }else if(YSQ_LABEL_JOB_NUM.equals(control.getKey())){
            Object dateTypeObj = this.getModel().getValue(YSQ_DATETYPE);
            // The date type is passed as is in dateType.
            String dateType = dateTypeObj.toString();
            HashMap<String, Object> map = new HashMap<>();
            map.put("isAppOpen", "true");
            map.put("dptIds", RequestContext.get().getOrgId());
            map.put("dateType",dateType);
            // Only the custom type sends a concrete date, once one is picked. The other types are
            // passed by name in dateType.
            if ("custom".equals(dateType) && this.getModel().getValue(YSQ_JOB_DATE) != null) {
                Object value = this.getModel().getValue(YSQ_JOB_DATE);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = formatter.format(value);
                map.put("customDate", date);
            }
            // Opens the ysq_rpa_job list in a new main tab with these parameters.
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_rpa_job", ShowType.MainNewTabPage, map);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * date is the inclusive lower bound on ysq_job_time; jobs must also have type standard and
     * belong to the department from UserUtils.getDptId().
     */
    private void queryAppJobCount(Date date) {
        QFilter jobTimeFilter = new QFilter("ysq_job_time", ">=", date);
        QFilter dateEndFilter = null;
        QFilter typeFilter = new QFilter("ysq_com_job_type","=","standard");
        QFilter dptFilter = new QFilter("org","=",UserUtils.getDptId());
        // A start date in an earlier month is capped at the end of that same month. A date in the
        // current month, or this week's Monday, has no upper bound, so it counts up to now.
        if (compareDate(date)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formatDate = sdf.format(date);
            // Year and month are read from fixed positions of the formatted text, characters 0–4
            // and 5–7. A date in April thus gives month 4 and a bound of 23:59:59 on April 30.
            int year = Integer.parseInt(formatDate.substring(0, 4));
            int month = Integer.parseInt(formatDate.substring(5, 7));
            dateEndFilter = new QFilter("ysq_job_time", "<=", getLastDayOfMonth(year, month));
        }
        // dateEndFilter stays null when no upper bound applies.
        QFilter[] filters = new QFilter[]{jobTimeFilter, typeFilter, dateEndFilter,dptFilter};
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_job", "ysq_run_time_sec", filters);
        // Each returned row is one job, so the row count is the job count.
        int size = query.size();
        Label numLabel = this.getView().getControl(YSQ_LABEL_JOB_NUM);
        numLabel.setText(size+"");

        // 计算并赋值执行总时长
        Label jobTimeLabel = this.getView().getControl(YSQ_LABEL_JOB_TIME);
        int time = 0;
        for (DynamicObject job : query) {
            // Sums whole seconds over every job found; no jobs gives 0.
            time+= job.getInt("ysq_run_time_sec");
        }

        String timeUnit = "秒";
        Label timeUnitLabel = getView().getControl(YSQ_LABEL_TIME_UNIT);
        // Integer division drops the remainder: 7500 seconds shows as 2 小时, 150 seconds as 2 分钟,
        // and anything up to 60 stays in 秒.
        if( time > 3600){
            time/=3600;
            timeUnit = "小时";
        }else if(time > 60){
            time/=60;
            timeUnit = "分钟";
        }

        jobTimeLabel.setText(time+"");
        timeUnitLabel.setText(timeUnit+"");
    }

    /**
     * 获取今天的日期
     */
    private static Date getTodayDate() {
        // Local midnight of the current day, with hours, minutes, seconds and milliseconds
        // cleared.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // 获取当前日期所在周的礼拜一
    private static Date getWeekStartDate() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so this gives Sunday 0, Monday 1 up to
        // Saturday 6. Thursday gives 4 and a step of -3 back to Monday.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int num = 1 - dayOfWeek;

        // Sunday counts as the last day of the week, so it steps back six days rather than forward
        // one.
        if (dayOfWeek == 1) {
            // 礼拜一
            num=0;
        }else if (dayOfWeek == 0) {
            // 礼拜天
            num = -6;
        }

        calendar.add(Calendar.DATE, num);
        calendar.set(Calendar.HOUR_OF_DAY, 0); // 可根据需求调整小时
        calendar.set(Calendar.MINUTE, 0); // 可根据需求调整分钟
        calendar.set(Calendar.SECOND, 0); // 可根据需求调整秒
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // 获取当前日期所在月的1号
    private static Date getMonthDate() {
        Calendar calendar = Calendar.getInstance();
        // Adding zero months leaves the date as it is; the next lines move it to day 1 at 00:00:00
        // of the current month.
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0); // 可根据需求调整小时
        calendar.set(Calendar.MINUTE, 0); // 可根据需求调整分钟
        calendar.set(Calendar.SECOND, 0); // 可根据需求调整秒
        return calendar.getTime();
    }

    /**
     * month is 1-based. The result is 23:59:59 on the last day, found with getActualMaximum, so
     * month 2 gives day 29 in a leap year and 28 otherwise.
     */
    private static Date getLastDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // 先置为1号，避免切换月份时日期溢出到下个月
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1); // Calendar的月份是从0开始的
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, lastDay);
        cal.set(Calendar.HOUR_OF_DAY, 23); // 可根据需求调整小时
        cal.set(Calendar.MINUTE, 59); // 可根据需求调整分钟
        cal.set(Calendar.SECOND, 59); // 可根据需求调整秒
        return cal.getTime();
    }

    /**
     * True only when selDate falls strictly before the first of the current month and is not this
     * week's Monday, so a week that began last month counts up to now.
     */
    private boolean compareDate(Date selDate) {
        // 获取本月1号
        Date monthDate = getMonthDate();

        // 判断选定的日期是否早于本月1号（本周一除外）
        return monthDate.after(selDate) && !selDate.equals(getWeekStartDate());
    }
}
