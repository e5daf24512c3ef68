/*
 * Restricts the app card list to apps whose ysq_app_product_type equals the licence mode type as
 * text, and labels the page with the product name mapped from that same mode type.
 */
package ysq.rpac.rpamc.plugin.app;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import ysq.rpac.rpamc.common.enums.ProductTypeEnum;

public class AppCenterCardViewPlugin extends AbstractListPlugin {


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        int modeType = LicenseServiceHelper.getModeType();
        //查看当前所属产品，只显示当前产品的应用
        QFilter qFilter = new QFilter("ysq_app_product_type", "=", String.valueOf(modeType));
        e.addCustomQFilter(qFilter);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        int modeType = LicenseServiceHelper.getModeType();
        // ProductTypeEnum maps the numeric mode type to the display text placed in ysq_labelap.
        String productType = ProductTypeEnum.getProductType(modeType);
        //设置标签
        Label label= getView().getControl("ysq_labelap");
        label.setText(productType);

    }
}
