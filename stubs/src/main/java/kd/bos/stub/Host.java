// Stand-in for the Kingdee Cosmic platform: the host's entry points that play the user on forms and lists.
package kd.bos.stub;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Host {
    private Host() {
    }

    /**
     * Opens a form (its form id) or a list (its billFormId; layout: the parameter's form id, else
     * "<billFormId>_list", else the entity). A form with a pk id gets that record of its entity
     * loaded, a new one the values of metadata "defaults". Fires registerListener, preOpenForm, [list: beforeCreateListColumns,
     * filterContainerInit], beforeBindData, [list: setFilter, then the query], afterBindData.
     */
    public static FormView open(FormShowParameter parameter) {
        FormView view;
        if (parameter instanceof ListShowParameter list) {
            String bill = list.getBillFormId();
            String id = list.getFormId();
            String layout = id != null && Metadata.raw(id) != null ? id : Metadata.raw(bill + "_list") != null ? bill + "_list" : bill;
            view = new ListView(list, layout);
        } else {
            view = new FormView(parameter, parameter.getFormId());
            if (parameter.getPkId() != null) {
                String entity = view.getMeta().getString("entity");
                load(view, BusinessDataServiceHelper.loadSingle(parameter.getPkId(), entity == null ? view.getLayoutId() : entity));
            } else if (view.getMeta().getJSONObject("defaults") != null) {
                view.getMeta().getJSONObject("defaults").forEach(view.getModel().getDataEntity()::set);
            }
        }
        EventObject e = new EventObject(view);
        fire(view, p -> p.registerListener(e));
        fire(view, p -> p.preOpenForm(new PreOpenFormEventArgs(parameter)));
        if (view instanceof ListView list) {
            fireList(list, p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(list.getListColumns())));
            fireList(list, p -> p.filterContainerInit(new FilterContainerInitArgs(list.getFilterColumns())));
        }
        fire(view, p -> p.beforeBindData(e));
        if (view instanceof ListView list) {
            SetFilterEvent filter = new SetFilterEvent();
            fireList(list, p -> p.setFilter(filter));
            list.query(filter.getCustomQFilters());
        }
        fire(view, p -> p.afterBindData(e));
        return view;
    }

    private static void load(FormView view, DynamicObject record) {
        if (record == null) {
            return;
        }
        DynamicObject target = view.getModel().getDataEntity();
        record.getDataEntityType().getProperties().forEach((key, prop) -> {
            if (prop instanceof EntryProp) {
                target.getDynamicObjectCollection(key).addAll(record.getDynamicObjectCollection(key));
            } else {
                target.set(key, record.get(key));
            }
        });
    }

    /**
     * Clicks a control: beforeClick on its click listeners; unless cancelled, the operation bound to
     * the key in metadata "buttons" runs on the model's data entity (a failure is shown as an error
     * notification and stops the click; "close" closes the view), then click.
     */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(control);
        listeners.forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        JSONObject buttons = view.getMeta().getJSONObject("buttons");
        String opKey = buttons == null ? null : buttons.getString(key);
        if ("close".equals(opKey)) {
            view.invokeOperation(opKey);
        } else if (opKey != null) {
            view.getOperations().add(opKey);
            OperationResult result = OperationServiceHelper.executeOperate(opKey, view.getLayoutId(),
                    new DynamicObject[]{view.getModel().getDataEntity()}, OperateOption.create());
            if (!result.isSuccess()) {
                view.showErrorNotification(String.join("\n", result.getMessages()));
                return;
            }
        }
        listeners.forEach(l -> l.click(new EventObject(control)));
    }

    /** Clicks a toolbar item: beforeItemClick, then unless cancelled itemClick, on the plug-ins registered for items. */
    public static void itemClick(FormView view, String itemKey) {
        List<AbstractFormPlugin> plugins = new ArrayList<>(view.getItemClickPlugins());
        Control item = view.getControl(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(item, itemKey);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            plugins.forEach(p -> p.itemClick(new ItemClickEvent(item, itemKey)));
        }
    }

    /** Answers the last confirm shown on the view: confirmCallBack on its listener's plug-in. */
    public static void answer(FormView view, MessageBoxResult result) {
        FormView.Confirm confirm = view.getConfirms().get(view.getConfirms().size() - 1);
        confirm.listener().getPlugin().confirmCallBack(new MessageBoxClosedEvent(confirm.callBackId(), result));
    }

    /** Closes a shown form that was not opened, returning data: closedCallBack on the opener. */
    public static void closeChild(FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /**
     * Uploads files (maps with name, url, ...) to an attachment panel: upload on its listeners, the
     * files join the panel's attachment data, then afterUpload.
     */
    public static void upload(FormView view, String panelKey, List<Map<String, Object>> files) {
        AttachmentPanel panel = view.getControl(panelKey);
        List<UploadListener> listeners = new ArrayList<>(panel.getUploadListeners());
        UploadEvent event = new UploadEvent(panel, files.toArray());
        listeners.forEach(l -> l.upload(event));
        panel.getAttachmentData().addAll(files);
        listeners.forEach(l -> l.afterUpload(event));
    }

    private static void fire(FormView view, Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(view.getPlugins()).forEach(event);
    }

    private static void fireList(ListView view, Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin list) {
                event.accept(list);
            }
        }
    }
}
