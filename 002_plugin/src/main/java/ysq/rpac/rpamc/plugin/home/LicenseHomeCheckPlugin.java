/*
 * Opens a fixed external URL when the ysq_download item of the floating menu is clicked. Other
 * items do nothing here.
 */
package ysq.rpac.rpamc.plugin.home;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @desc 授权码首页校验
 */
public class LicenseHomeCheckPlugin extends AbstractFormPlugin {

    private static final String FLOATMENU=	"floatmenu";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Item clicks from the floatmenu control reach itemClick only after this registration.
        this.addItemClickListeners(FLOATMENU);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("ysq_download".equals(itemKey)){ // 点击了下载菜单
            this.getView().openUrl("https://vip.kingdee.com/article/264041405184343552");
        }
    }
}
