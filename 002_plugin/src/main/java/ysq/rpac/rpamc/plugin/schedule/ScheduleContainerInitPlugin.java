/*
 * Adapts the process schedule list to how it was opened, using custom parameters from the list
 * show parameter. A non-blank isAppOpen switches on app mode: the priority column and common
 * filter are removed, only standard schedules are listed, and the ysq_tblnew button is hidden.
 * Otherwise only non-standard schedules are listed and the app add button is hidden. proCode,
 * app-proCode, dptIds and status narrow the rows or preset filter defaults.
 */
package ysq.rpac.rpamc.plugin.schedule;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class ScheduleContainerInitPlugin extends AbstractListPlugin {
    /**
     * Toolbar item keys; afterBindData hides exactly one of the two depending on app mode.
     */
    private static final String YSQ_TBLNEW = "ysq_tblnew";
    private static final String YSQ_BTN_APP_ADD = "ysq_btn_app_add";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        // Any non-blank isAppOpen value turns on app mode; the value itself is never inspected.
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            List<IListColumn> listColumns = args.getListColumns();
            // An explicit iterator lets columns be removed while walking the list without a
            // ConcurrentModificationException.
            Iterator<IListColumn> iterator = listColumns.iterator();
            while (iterator.hasNext()) {
                IListColumn next = iterator.next();
                String listFieldKey = next.getListFieldKey();
                if (StringUtils.equals(listFieldKey, "ysq_priority")) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        Object proCodeParam = showParameter.getCustomParam("proCode");
        Object dptIdParam = showParameter.getCustomParam("dptIds");
        Object paramStatus = showParameter.getCustomParam("status");
        // In app mode the priority common filter is dropped as well, matching the column removed
        // in beforeCreateListColumns.
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
            while (iterator.hasNext()) {
                FilterColumn next = iterator.next();
                String fieldName = next.getFieldName();
                if (StringUtils.equals(fieldName, "ysq_priority")) {
                    iterator.remove();
                }
            }
        }
        String proCode = null;
        if (proCodeParam != null) {
            proCode = proCodeParam.toString();
        }
        // When a process code is passed in, the org.number filter's single default value is set to
        // an empty string.
        if (StringUtils.isNotEmpty(proCode)) {
            FilterColumn filterColumn = args.getFilterColumn("org.number");
            filterColumn.setDefaultValue("");
        }

        Long dptId = null;
        // dptIds must hold one numeric id: it is parsed with Long.valueOf, so "1001" becomes the
        // single default value "1001" of the org.number filter.
        FilterColumn filterColumn = args.getFilterColumn("org.number");
        if(dptIdParam != null) {
            dptId = Long.valueOf(dptIdParam.toString());
        }
        if (filterColumn != null && dptId != null ) {
            filterColumn.setDefaultValues(new Object[] {dptId.toString()});
        }


        String dataStatus = null;
        FilterColumn fc = args.getFilterColumn("ysq_status");
        if(paramStatus != null) {
            dataStatus = paramStatus.toString();
        }
        // The status default is applied only when the parameter is non-blank and the ysq_status
        // filter column exists.
        if (StringUtils.isNotBlank(dataStatus) && fc != null) {
            fc.setDefaultValues(new Object[] {dataStatus});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        QFilter appTypeFilter=null;
        // Each branch adds one condition on ysq_sch_type, so the app view and the normal view list
        // disjoint sets of schedules.
        if(StringUtils.isNotBlank(isAppOpenParam)){
            appTypeFilter = new QFilter("ysq_sch_type", "=", "standard");
        }else{
            appTypeFilter = new QFilter("ysq_sch_type", "!=", "standard");
        }
        e.addCustomQFilter(appTypeFilter);
        Object proCodeParam = showParameter.getCustomParam("proCode");
        String proCode = null;
        if (proCodeParam != null) {
            proCode = proCodeParam.toString();
        }
        // proCode and app-proCode each add their own equality condition on ysq_proc_code; proCode
        // only needs to be non-empty, while app-proCode must be non-blank.
        if (StringUtils.isNotEmpty(proCode)) {
            QFilter qFilter = new QFilter("ysq_proc_code", "=", proCode);
            e.addCustomQFilter(qFilter);
        }
        Object appProcCode = showParameter.getCustomParam("app-proCode");
        if (appProcCode != null && StringUtils.isNotBlank(appProcCode.toString())) {
            QFilter qFilter = new QFilter("ysq_proc_code", "=", appProcCode.toString());
            e.addCustomQFilter(qFilter);
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        // App mode hides the ordinary new button and keeps the app add button; normal mode does
        // the reverse.
        if (StringUtils.isNotBlank(isAppOpenParam)){
        	this.getView().setVisible(false, new String[] {YSQ_TBLNEW});
        }else {
        	this.getView().setVisible(false, new String[] {YSQ_BTN_APP_ADD});
        }
    }
}
