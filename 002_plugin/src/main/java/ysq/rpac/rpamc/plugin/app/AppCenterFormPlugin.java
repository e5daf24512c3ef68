/*
 * Fills an app detail form and drives its try button. beforeBindData copies name, launch date and
 * developer into header labels, builds coloured tag labels in the title panel from the open-source
 * and special flags, and parses the helper JSON into feature, note and scope label groups plus a
 * "learn more" link. afterBindData looks up ysq_app_mine by process code and shows either the try
 * or the tried toolbar item. Clicking try checks the app licence and opens a modal notification;
 * when that closes with return data, the tried item replaces try.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAppMineConstant;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/**
 * 应用详情页
 */
public class AppCenterFormPlugin extends AbstractFormPlugin {

    /**
     * 应用详情模型四大字段 key
     */
    private static final String YSQ_FLEX_TITLE = "ysq_flex_title";
    /**
     * Flex container keys; YSQ_FLEX_TITLE receives the tag labels, and the other three receive
     * labels built from the helper JSON.
     */
    private static final String YSQ_FLEX_CHAR = "ysq_flex_char";
    private static final String YSQ_FLEX_NOTE = "ysq_flex_note";
    private static final String YSQ_FLEX_SCOPE = "ysq_flex_scope";

    /**
     * 应用详情模型动态加载 key
     */
    private static final String YSQ_LABEL_APP_NAME = "ysq_label_app_name";
    /**
     * Only one of YSQ_BAR_TRY and YSQ_BAR_TRIED is visible at a time.
     */
    private static final String YSQ_LABEL_LAUNCH_DATE = "ysq_label_launch_date";
    private static final String YSQ_LABEL_DEV_COM_NAME = "ysq_label_dev_com_name";
    private static final String YSQ_FLEX_APP_CHARACTER = "ysq_flex_app_character";
    private static final String YSQ_HYPER = "ysq_hyper";
    private static final String YSQ_BAR_TRY = "ysq_bar_try";
    private static final String YSQ_BAR_TRIED = "ysq_bar_tried";
    /**
     * Action id given to the notification's CloseCallBack and matched again in closedCallBack.
     */
    private static final String YSQ_CLOSEBACK_NOTIFY = "ysq_closeback_notify";

    /**
     * Used both to read the model and as the filter field on ysq_app_mine, so both entities must
     * carry a field with this name.
     */
    private static String ysqProcCode="ysq_proc_code";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IDataModel model = this.getModel();
        //初始化标题应用名称、上架时间、开发商
        Object appNameObj = model.getValue("ysq_app_name");
        Object launchDateObj = model.getValue("ysq_launch_date");
        Object devComNameObj = model.getValue("ysq_dev_com_name");
        //应用助手
        Object ysqAppUseHelper = model.getValue("ysq_app_use_helper_tag");
        Object openSourceObj = model.getValue("ysq_app_open_source"); //标签1
        Object specialObj = model.getValue("ysq_app_special"); //标签2
        Object ysqAppPrice = model.getValue("ysq_app_price"); //  价格

        // Each header label is set only when its value is non-empty; otherwise it keeps its
        // designed text.
        if(ObjectUtils.isNotEmpty(appNameObj)){
            Label label = this.getView().getControl(YSQ_LABEL_APP_NAME);
            label.setText(appNameObj.toString());
        }
        if(ObjectUtils.isNotEmpty(launchDateObj)){
            String launchDate = String.valueOf(launchDateObj);
            Label label = this.getView().getControl(YSQ_LABEL_LAUNCH_DATE);
            // Only the first ten characters of the value's string form are shown, so that string
            // must be at least ten characters long.
            label.setText("上架时间：" + launchDate.substring(0,10));
        }
        if(ObjectUtils.isNotEmpty(devComNameObj)){
            Label label = this.getView().getControl(YSQ_LABEL_DEV_COM_NAME);
            label.setText("开发商：" + devComNameObj);
        }

        Container titleContainer = this.getView().getControl(YSQ_FLEX_TITLE);
        ArrayList<Map<String,Object>> titleItems = new ArrayList<>();
        ArrayList<String> labelList = new ArrayList<>(); // 存放标签
        // Any non-null value other than "yes" yields the encrypted tag, so the list holds zero to
        // two tags, with the open-source or encrypted tag first when present.
        if(openSourceObj != null){
            String open = openSourceObj.toString();
            if("yes".equals(open)){
                labelList.add("开源");
            }else {
                labelList.add("加密");
            }
        }
        if(specialObj != null){
            String special = specialObj.toString();
            if("yes".equals(special)){
                labelList.add("专用");
            }
        }
        //动态创建标签
        for(int i = 0; i < labelList.size(); ++i){
            // Removes labels with the same generated keys from an earlier bind, so binding again
            // does not duplicate them.
            titleContainer.deleteControls("label" + i);
        }
        for(int i = 0; i < labelList.size(); ++i){
            LabelAp labelAp = new LabelAp();
            // Id and key follow the pattern label0, label1 and so on, matching the keys deleted
            // above.
            labelAp.setId("label" + i);
            labelAp.setKey("label" + i);
            labelAp.setName(new LocaleString(labelList.get(i)));
            labelAp.setParentId(YSQ_FLEX_TITLE);

            Style style = labelAp.getStyle();
            // A new Style is created when the label has none, so margin, padding and border can
            // always be applied.
            if(style == null){
                style = new Style();
            }
            Margin margin = new Margin();
            margin.setLeft("20px");
            style.setMargin(margin);
            Padding padding = new Padding();
            padding.setLeft("8px");
            padding.setRight("8px");
            style.setPadding(padding);
            Border border = new Border();
            border.setLeft("5px");
            border.setRight("5px");
            border.setTop("2px");
            border.setBottom("2px");
            style.setBorder(border);  //样式构建
            labelAp.setStyle(style);
            labelAp.setForeColor("#ffffff");
            // Only the open-source tag is green; the encrypted and special tags are blue.
            if(StringUtils.equals("开源", labelList.get(i))){
                labelAp.setBackColor("#40bd6e");
            }else {
                labelAp.setBackColor("#108EE9");
            }
            labelAp.setRadius("9px");
            // createControl turns the metadata into the map form that addControls takes, so all
            // tags are added in one call.
            titleItems.add(labelAp.createControl());
        }
        titleContainer.addControls(titleItems);
        //应用助手详情
        if(ysqAppUseHelper != null){
            //获取应用助手Json字符串处理
            String appUseHelperString = ysqAppUseHelper.toString();
            // Runs only when the helper text is present. The text must be JSON with an
            // appCharacter object holding main and note arrays, an appScope array and an appMore
            // array with at least one element.
            initAppDetails(appUseHelperString);
        }

    }

    /**
     * 根据是否已在我的应用中，切换按钮状态 <br/>
     * tried 状态已使用 <br/>
     * try 状态试用
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // If any row in ysq_app_mine has this process code, the app counts as already added.
        Object value = this.getModel().getValue(ysqProcCode);
        QFilter filter=new QFilter(ysqProcCode,"=",value);
        // Only the number of rows returned is used; the selected columns do not matter here.
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_app_mine", YsqAppMineConstant.selAllFileds(), new QFilter[]{filter});

        if(query.size()>0){
            //隐藏try
            this.getView().setVisible(false, YSQ_BAR_TRY);
            //显示已使用
            this.getView().setVisible(true, YSQ_BAR_TRIED);
        }else {
            //隐藏已使用
            this.getView().setVisible(false, YSQ_BAR_TRIED);
            //显示试用
            this.getView().setVisible(true, YSQ_BAR_TRY);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes to toolbar tbmain so its clicks reach beforeItemClick and itemClick.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.isBlank(itemKey)) {
            return;
        }
        if (StringUtils.equals(YSQ_BAR_TRY, itemKey)) {
            // Cancelling keeps the default click handling from running, so the whole try flow
            // happens here, and itemClick only returns for this key.
            evt.setCancel(true);
            Object value = this.getModel().getValue(ysqProcCode);
            // Concatenation turns the value into text, so a null process code becomes the string
            // "null".
            boolean b = LicenseUtils.checkStdAppLicense(value + "");
            // Without a licence only an error is shown; the notification form is not opened and
            // the buttons do not change.
            if(!b){
                getView().showErrorNotification("没有当前应用许可，请联系管理员。");
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ysq_center_notify");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Sends the close event back to closedCallBack tagged with YSQ_CLOSEBACK_NOTIFY.
            showParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSEBACK_NOTIFY));
            getView().showForm(showParameter);
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (StringUtils.isBlank(itemKey)) {
            return;
        }
        // Nothing to do for try, since beforeItemClick already handled and cancelled it.
        if (StringUtils.equals(YSQ_BAR_TRY, itemKey)) {
            //实现试用 点击try
            //逻辑合并到beforeItemClick
            return;
        }
    }

    /**
     * 试用通知关闭后更新按钮状态
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), YSQ_CLOSEBACK_NOTIFY)) {
            // Null return data means the notification closed without a result, so the try button
            // stays.
            if(null != closedCallBackEvent.getReturnData()){
                // The donothing operation is invoked before the buttons switch to the tried state.
                getView().invokeOperation("donothing");
                //更新成已使用状态
                getView().setVisible(false,YSQ_BAR_TRY);
                getView().setVisible(true,YSQ_BAR_TRIED);
            }
        }
    }


    /**
     * 应用助手应用详情初始化
     * @param appUseHelper 应用助手Json字符串
     */
    private void initAppDetails(String appUseHelper){
        // Reads appCharacter, appScope and appMore, turns main, note and scope into arrays of
        // values, fills one label group per array, then points the hyperlink at the first appMore
        // entry.
        JSONObject jsonObject = JSON.parseObject(appUseHelper);
        JSONObject appCharacter = jsonObject.getJSONObject("appCharacter");
        JSONArray appScope = jsonObject.getJSONArray("appScope");
        JSONArray appMore = jsonObject.getJSONArray("appMore");

        JSONArray main = appCharacter.getJSONArray("main");
        JSONArray note = appCharacter.getJSONArray("note");
        //对三个组进行遍历
        Object[] appCharMainArray = main.stream().toArray();
        Object[] appCharNoteArray = note.stream().toArray();
        Object[] appScopeArray = appScope.stream().toArray();
        //标签四种填充方式
        //特征标签填充
        loadLabel("label_char_main", YSQ_FLEX_CHAR,appCharMainArray,13);
        // Note labels use font size 12; main feature and scope labels use 13. Each group uses its
        // own key prefix, so the groups never clash.
        loadLabel("label_char_note", YSQ_FLEX_NOTE,appCharNoteArray,12);
        loadLabel("label_scope",YSQ_FLEX_SCOPE,appScopeArray,13);
        //了解更多超链接填充
        JSONObject appMoreJSONObject = appMore.getJSONObject(0);
        // Only the first appMore element is used; its href becomes the URL and its name becomes
        // the link text.
        String moreName = appMoreJSONObject.getString("name");
        String moreHref = appMoreJSONObject.getString("href");
        Hyperlink ysqHyper = getControl(YSQ_HYPER);
        ysqHyper.setUrl(moreHref);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("text", new LocaleString(moreName));
        // The link text is changed through updateControlMetadata with a LocaleString under the
        // "text" key.
        getView().updateControlMetadata(YSQ_HYPER, map);
    }

    /**
     * 动态填充标签方法封装
     * @param labelKey 特征控件Key值 String
     * @param container 标签容器控件 String
     * @param dataArray 数据 Object[]
     * @param fontSize 字体大小 int
     */
    private void loadLabel(String labelKey, String container, Object[] dataArray, int fontSize){
        // For each array element, creates a grey label with the given font size inside the named
        // container, keyed labelKey plus index, for example label_scope0 and label_scope1.
        Container exContainer = this.getView().getControl(container);
        ArrayList<Map<String, Object>> charLabelItems = new ArrayList<>();
        for (int i = 0; i < dataArray.length; ++i) {
            // Deletes labels from an earlier call with the same keys before adding new ones.
            exContainer.deleteControls(labelKey + i);
        }
        for (int i = 0; i < dataArray.length; ++i) {
            LabelAp labelAp = new LabelAp();
            labelAp.setId(labelKey + i);
            labelAp.setKey(labelKey + i);
            // Each element's toString becomes the label text, so a nested JSON value shows as its
            // JSON text.
            labelAp.setName(new LocaleString(dataArray[i].toString()));
            labelAp.setParentId(container);
            labelAp.setFontSize(fontSize);
            labelAp.setForeColor("#aaaaaa");

            Style style = labelAp.getStyle();
            if (style == null) {
                style = new Style();
            }
            Padding padding = new Padding();
            // The 22px left padding indents every label; the 5px top and bottom padding spaces the
            // rows.
            padding.setLeft("22px");
            padding.setTop("5px");
            padding.setBottom("5px");
            style.setPadding(padding);
            labelAp.setStyle(style);
            charLabelItems.add(labelAp.createControl());
        }
        // All labels for the container are added together after the loop.
        exContainer.addControls(charLabelItems);
    }
}
