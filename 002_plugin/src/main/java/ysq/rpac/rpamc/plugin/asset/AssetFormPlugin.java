/*
 * Drives the asset maintenance form, which always opens modally. Before data binding it fills the
 * robot dropdown with agents from the current org and its subordinate orgs, and defaults an empty
 * robot selection to the whole-department entry. It also copies the stored value into the password
 * field, decrypting it for password-type assets, and sets which value field is required for the
 * current type. While editing, a type change moves the required flag and clears the old values,
 * and robot selections keep the whole-department entry apart from individual robots. Clicking OK
 * is cancelled when another asset already uses the name or a text value is longer than the
 * configured limit.
 */
package ysq.rpac.rpamc.plugin.asset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAssetConstant;
import ysq.rpac.rpamc.common.enums.AssetType;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.utils.SecretUtil;

/**
 * @desc 资产维护表单插件
 */
public class AssetFormPlugin extends AbstractFormPlugin {
    private final Log log = LogFactory.getLog(getClass());
    /**
     * 变量值
     */
    public static final String YSQ_ASSET_VALUE_EDIT = "ysq_asset_value";
    /**
     * 申请部门下拉
     */
    public static final String YSQ_ORG_SEL = "ysq_org_sel";
    /**
     * 确定按钮
     */
    public static final String YSQ_BTOK = "ysq_btok";

    /**
     * Forces modal display whatever open style the caller asked for.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered, so beforeClick below reacts only to that key.
        Button button = getView().getControl(YSQ_BTOK);
        button.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, YSQ_BTOK)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            long assetId = dataEntity.getLong("id");
            String assetName = dataEntity.getString("ysq_asset_name");
            // Looks for another asset with the same name. The id filter leaves out the record
            // being edited, so saving an existing asset with its unchanged name does not count as
            // a duplicate.
            QFilter qFilter = new QFilter("ysq_asset_name", QCP.equals, assetName);
            QFilter idFilter = new QFilter("id",QCP.not_equals,assetId);
            boolean exists = QueryServiceHelper.exists("ysq_rpa_asset", new QFilter[]{qFilter,idFilter});
            if (exists){
                this.getView().showTipNotification("变量名已存在");
                // Cancelling does not return, so the length check below still runs and one click
                // can raise both notifications.
                evt.setCancel(true);
            }
            String type = dataEntity.getString("ysq_asset_type");
            if (AssetType.TEXT.getCode().equals(type)){
                // For text assets the password field is cleared on the entity before the length
                // check, so it ends up blank whether or not the click is cancelled.
                dataEntity.set("ysq_asset_value_pass",null);
                String value = dataEntity.getString("ysq_asset_value_tag");
                // The length is measured on the tag field, which holds the large text content.
                // StringUtils.length counts null as 0, so an empty value always passes.
                if (StringUtils.length(value)>YsqAssetConstant.LIMIT_TEXT_SIZE){
                    this.getView().showTipNotification("变量值最大为4096字符");
                    evt.setCancel(true);
                }
            }
        }
    }


    /**
     * Order matters: initData loads the robot items and echoes the value before initEdit reads the
     * asset type to set the required flags.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData();
        initEdit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        // 获取字段标识
        String fieldKey = changeArgs.getProperty().getName();
        // Switching type moves the required flag between the text value field and the password
        // field, and blanks the value of the newly chosen type.
        if ("ysq_asset_type".equals(fieldKey)) {
            IDataModel model = this.getModel();
            ChangeData[] changeSet = changeArgs.getChangeSet();
            // An empty change set or a null new value leaves flags and values untouched.
            if (changeSet==null || changeSet.length<=0){
                log.info("变量类型下拉列表选择为空");
                return;
            }
            Object newValue = changeSet[0].getNewValue();
            if (newValue==null){
                return;
            }
            String type = newValue.toString();
            if (AssetType.TEXT.getCode().equals(type)){
                setMustInput(YSQ_ASSET_VALUE_EDIT,true);
                setMustInput("ysq_asset_value_pass",false);

                // The large text control keeps its full content in a separate tag field, so the
                // visible field and its tag are both cleared, and updateView redraws the control.
                LargeTextOtherEdit largeTextEdit = this.getView().getControl(YSQ_ASSET_VALUE_EDIT);
                String tagPropName = largeTextEdit.getTagFieldKey();
                model.setValue(YSQ_ASSET_VALUE_EDIT,null);
                model.setValue(tagPropName,null);

                this.getView().updateView(YSQ_ASSET_VALUE_EDIT);
            }else {
                setMustInput(YSQ_ASSET_VALUE_EDIT,false);
                setMustInput("ysq_asset_value_pass",true);
                model.setValue("ysq_asset_value_pass",null);
            }
        }else if ("ysq_robots_no_sel".equals(fieldKey)){
            ChangeData[] changeSet = changeArgs.getChangeSet();
            if (changeSet==null || changeSet.length<=0){
                return;
            }
            Object newValue = changeSet[0].getNewValue();
            if (newValue==null){
                return;
            }
            String value = newValue.toString();
            // The multi-select value is a comma-wrapped list such as ",r1,r2,". split drops
            // trailing empty strings, so ",r1,r2," gives ["", "r1", "r2"] and ",," gives an empty
            // array.
            String[] split = value.split(",");
            // 只有逗号的空选择与打开时一样，视为本部门全部机器人
            if (split.length == 0 || RobotRangeEnums.DEPTALL.getCode().equals(split[split.length-1])){
                // When the whole-department code is the last entry, every individual robot is
                // dropped and only that code is kept, wrapped in commas.
                this.getModel().setValue("ysq_robots_no_sel","," + RobotRangeEnums.DEPTALL.getCode() + ",");
            }else{
                // Otherwise any whole-department entry is removed. For example, a value holding
                // that code followed by r1 becomes ",r1,".
                String replace = value.replace("," + RobotRangeEnums.DEPTALL.getCode() + ",", ",");
                this.getModel().setValue("ysq_robots_no_sel",replace);
            }
        }
    }


    private void initData(){
        long orgId = RequestContext.get().getOrgId();
        List<Long> childIds = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        // The current org id from the request context is expanded to its subordinate orgs, and
        // that list scopes the robot query in bindAgent.
        childIds  = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
        bindAgent(childIds);
        pwdEcho();
    }

    private void pwdEcho(){
        IDataModel model = this.getModel();

        DynamicObject dataEntity = model.getDataEntity();
        String type = dataEntity.getString("ysq_asset_type");
        String pass = dataEntity.getString("ysq_asset_value_tag");
        // Only a non-blank value of a password-type asset is decrypted. Any other value is copied
        // as is, so a text asset also shows its value in the password field.
        if (StringUtils.isNotBlank(pass) && AssetType.PASSWORD.getCode().equals(type)){
            pass = SecretUtil.desDecrypt(pass);
        }
        model.setValue("ysq_asset_value_pass",pass);
    }


    /**
     * Fills the org dropdown with the current org's tree through getOrgList.
     */
    private void bindOrg(){
        long orgId = RequestContext.get().getOrgId();
        getOrgList(orgId);
    }

    /**
     * Applies the same required-field rule as propertyChanged to the loaded record, without
     * clearing any values. A null data entity leaves the flags as they are.
     */
    private void initEdit(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity!=null){
            String assetType = dataEntity.getString("ysq_asset_type");
            if (AssetType.TEXT.getCode().equals(assetType)){
                setMustInput(YSQ_ASSET_VALUE_EDIT,true);
                setMustInput("ysq_asset_value_pass",false);
            }else {
                setMustInput(YSQ_ASSET_VALUE_EDIT,false);
                setMustInput("ysq_asset_value_pass",true);
            }
        }
    }

    /**
     * 获取机器人
     */
    private void bindAgent(List<Long> childIds) {
        // Builds the robot combo. The whole-department item always comes first, then one item per
        // loaded agent, labelled by alias with the agent number as value. Agents come from orgs in
        // childIds with type robot or assistant, and the standardRobot type clause is attached
        // with or after those conditions.
        ComboEdit agentCom = this.getControl("ysq_robots_no_sel");
        List<ComboItem> data = new ArrayList<>();
        QFilter filter = new QFilter("org","in",childIds);
        ArrayList<String> agentType = new ArrayList<>();
        agentType.add("robot");
        agentType.add("assistant");
        filter.and(new QFilter("ysq_agent_type","in",agentType));
        filter.or(new QFilter("ysq_agent_type","=","standardRobot"));
        String field = "ysq_agent_alias,ysq_agent_no";
        DynamicObject[] agentList = BusinessDataServiceHelper.load("ysq_rpa_agent", field,new QFilter[] {filter});

        data.add(new ComboItem(new LocaleString(RobotRangeEnums.DEPTALL.getName()), RobotRangeEnums.DEPTALL.getCode()));
        for (DynamicObject dynamicObject : agentList) {
            Object code =  dynamicObject.get("ysq_agent_no");
            Object name =  dynamicObject.get("ysq_agent_alias");
            // Each loaded agent needs both a number and an alias, since toString is called on
            // both.
            data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
        }
        agentCom.setComboItems(data);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String robots = dataEntity.getString("ysq_robots_no_sel");
        // A blank selection or ",", an empty comma-wrapped list, counts as the whole department,
        // matching the rule in propertyChanged.
        if (StringUtils.isBlank(robots) || ",,".equals(robots)){
            this.getModel().setValue("ysq_robots_no_sel","," + RobotRangeEnums.DEPTALL.getCode() + ",");
        }
    }

    /**
     * Sets the flag on both the property metadata and the control. The cast requires the field to
     * be backed by a TextProp, otherwise it throws ClassCastException.
     */
    private void setMustInput(String key,boolean mustInput){
        TextEdit asserValueEdit = this.getControl(key);
        TextProp asserValueProperty = (TextProp) asserValueEdit.getProperty();
        asserValueProperty.setMustInput(mustInput);
        asserValueEdit.setMustInput(mustInput);
    }

    /**
     * 获取组织列表
     */
    private List<Map<String,Object>> getOrgList(Long parentId) {
        // Asks the org service for the tree under parentId in view "01", filling hidden parents.
        // Each returned map's id and name becomes a combo item for the org dropdown, and the raw
        // maps are returned to the caller.
        OrgTreeParam param = new OrgTreeParam();
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        param.setId(parentId);
        param.setOrgViewNumber("01");
        IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
        List<Map<String,Object>> rootInfoMap = orgService.getTreeChildrenMap(param);

        ComboEdit agentCom = this.getControl(YSQ_ORG_SEL);
        List<ComboItem> data = new ArrayList<>();
        for (Map<String,Object> map : rootInfoMap) {
            Object code =  map.get("id");
            Object name =  map.get("name");
            data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
        }
        agentCom.setComboItems(data);

        return rootInfoMap;
    }



}
