/*
 * Drives a home-page card with two counts from ysq_app_mine, split by comparing ysq_end_date with
 * the current time. One label counts rows whose end date is now or later, and the other counts
 * rows already past it. Form binding and the refresh icon both refill the labels through
 * queryAppMine. Clicking either label opens the ysq_app_mine list in a new tab, and the expired
 * label adds a parameter.
 */
package ysq.rpac.rpamc.plugin.app.home;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.utils.KdPageUtils;

public class AppMineCountPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(AppMineCountPlugin.class);

    private static final String YSQ_LABELAP_APP_MINE_ALL = "ysq_labelap_app_mine_all";
    private static final String YSQ_LABELAP_APP_MINE_EXP = "ysq_labelap_app_mine_exp";
    private static final String YSQ_VECTORAP_REFRESH = "ysq_vectorap_refresh";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // ProcessServiceHelper is called with "start" before the counts are filled, on every form
        // bind.
        ProcessServiceHelper.checkProcExistAndStartSchedule("start");
        Label labelAll = this.getView().getControl(YSQ_LABELAP_APP_MINE_ALL);
        // The label keyed all gets queryAppMine(false), which counts only rows whose end date has
        // not yet passed.
        labelAll.setText(queryAppMine(false)+"");
        Label labelPub = this.getView().getControl(YSQ_LABELAP_APP_MINE_EXP);
        labelPub.setText(queryAppMine(true)+"");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label appMineAllLabel = this.getView().getControl(YSQ_LABELAP_APP_MINE_ALL);
        Label appMineExpLabel = this.getView().getControl(YSQ_LABELAP_APP_MINE_EXP);
        // Direct click listeners let clicks on either count reach click().
        appMineAllLabel.addClickListener(this);
        appMineExpLabel.addClickListener(this);
        // 刷新列表
        this.addClickListeners(YSQ_VECTORAP_REFRESH);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control)evt.getSource();
        // 刷新
        if (YSQ_VECTORAP_REFRESH.equals(control.getKey())) {
            Label labelAll = this.getView().getControl(YSQ_LABELAP_APP_MINE_ALL);
            labelAll.setText(queryAppMine(false)+"");
            Label labelPub = this.getView().getControl(YSQ_LABELAP_APP_MINE_EXP);
            labelPub.setText(queryAppMine(true)+"");
        }else if(YSQ_LABELAP_APP_MINE_ALL.equals(control.getKey())){
           // No parameters are passed, so this card applies no filter to the list.
           ListShowParameter show = KdPageUtils.toListPage("ysq_app_mine", ShowType.MainNewTabPage, null);
           this.getView().showForm(show);
        }else if(YSQ_LABELAP_APP_MINE_EXP.equals(control.getKey())){
            HashMap<String, Object> map = new HashMap<>();
            // Passes the value exp under ysq_end_date to the list page.
            map.put("ysq_end_date","exp");
            ListShowParameter show = KdPageUtils.toListPage("ysq_app_mine", ShowType.MainNewTabPage, map);
            this.getView().showForm(show);
        }
    }

    /**
     * Each call reads new Date() on its own, so the two counts in one refresh use slightly
     * different instants. A row whose end date equals that instant counts as not expired.
     */
    private int queryAppMine(Boolean isexp){
        QFilter qFilter = null;
        if(isexp){
            qFilter = new QFilter("ysq_end_date","<",new Date());
        }else{
            qFilter = new QFilter("ysq_end_date",">=",new Date());
        }
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_app_mine", "ysq_proc_code", new QFilter[]{qFilter});
        return query.size();
    }



}
