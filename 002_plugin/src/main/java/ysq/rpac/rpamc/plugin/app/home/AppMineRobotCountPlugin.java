/*
 * Drives a home-page card showing how many ysq_rpa_agent records have agent type standardRobot.
 * The count is filled on form bind and again when the refresh control is clicked, both through
 * queryAppMineRobotCount. Clicking the count label opens the agent list in a new main tab with
 * isAppOpen set to true.
 */
package ysq.rpac.rpamc.plugin.app.home;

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

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.utils.KdPageUtils;

public class AppMineRobotCountPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(AppMineRobotCountPlugin.class);

    private static final String YSQ_LABEL_ROBOT_COUNT = "ysq_robot_count";
    private static final String YSQ_REFRESH = "ysq_refresh";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        queryAppMineRobotCount();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label robotCountLabel = this.getView().getControl(YSQ_LABEL_ROBOT_COUNT);
        // A direct click listener lets clicks on the count label reach click().
        robotCountLabel.addClickListener(this);
        // 刷新列表
        this.addClickListeners(YSQ_REFRESH);
    }



    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (YSQ_REFRESH.equals(control.getKey())) {
            queryAppMineRobotCount();
        }else if(YSQ_LABEL_ROBOT_COUNT.equals(control.getKey())){
            HashMap<String, Object> map = new HashMap<>();
            // Only isAppOpen is passed; no agent-type filter goes with it.
            map.put("isAppOpen", "true");
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_rpa_agent", ShowType.MainNewTabPage, map);
            this.getView().showForm(showParameter);
        }

    }

    private void queryAppMineRobotCount() {
        QFilter agetnTypeFilter = new QFilter("ysq_agent_type", "=", "standardRobot");
        // The field list from YsqAgentConstant.selAllFileds() is fetched, though only the number
        // of rows is read.
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent",YsqAgentConstant.selAllFileds(),
                new QFilter[]{agetnTypeFilter});
        Label robotCountLabel = this.getView().getControl(YSQ_LABEL_ROBOT_COUNT);
        // With no matching agents the label shows 0.
        robotCountLabel.setText(query.size()+"");
    }

}
