// Stand-in for the Kingdee Cosmic platform: an open form, recording what its plug-ins ask of it.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.stub.Metadata;

public class FormView implements IFormView {
    /** A confirm box shown to the user. */
    public record Confirm(String message, String callBackId, ConfirmCallBackListener listener) {
    }

    private final FormShowParameter parameter;
    private final String layoutId;
    private final JSONObject meta;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Set<AbstractFormPlugin> itemClickPlugins = new LinkedHashSet<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    /** Builds the model and plug-ins from the metadata of layoutId; the host fires the open events. */
    public FormView(FormShowParameter parameter, String layoutId) {
        this.parameter = parameter;
        this.layoutId = layoutId;
        this.meta = Metadata.raw(layoutId);
        this.model = new FormDataModel(Metadata.entityType(layoutId), plugins);
        for (Object name : meta.getJSONArray("plugins") == null ? List.of() : meta.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
    }

    /** The same control for a key every time: its type from metadata "controls", else from its field. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject types = meta.getJSONObject("controls");
        String type = types == null ? null : types.getString(key);
        if (type == null) {
            FieldProp prop = model.getDataEntityType().getProperties().get(key);
            type = prop == null || "entry".equals(prop.getType()) ? "" : "largetext".equals(prop.getType()) ? "LargeTextOtherEdit" : "ComboEdit";
        }
        return switch (type) {
            case "Label" -> new Label(key, this);
            case "Button" -> new Button(key, this);
            case "ComboEdit" -> new ComboEdit(key, this);
            case "LargeTextOtherEdit" -> new LargeTextOtherEdit(key, this);
            case "AttachmentPanel" -> new AttachmentPanel(key, this);
            case "Container" -> new Container(key, this);
            case "Hyperlink" -> new Hyperlink(key, this);
            default -> new Control(key, this);
        };
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only adds the box to the confirms list; the platform shows it to the user.
        confirms.add(new Confirm(message, listener.getCallBackId(), listener));
    }

    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The links, confirm type and button names are dropped here and only the message, options
        // and listener are passed on, whereas the platform shows links and custom button names in
        // the box.
        showConfirm(message, options, listener);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the opener's CloseCallBack, if any, gets the returned data. */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /** Records the operation; "close" closes the form, any other key does nothing more. */
    @Override
    public void invokeOperation(String opKey) {
        // Only "close" has an effect here; the platform runs the named operation, such as a save.
        operations.add(opKey);
        if ("close".equals(opKey)) {
            close();
        }
    }

    @Override
    public void showForm(FormShowParameter shown) {
        // Only records the parameter and opens nothing, whereas the platform opens the form.
        shownForms.add(shown);
    }

    /**
     * Does nothing here; the platform refreshes the control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Does nothing here; the platform refreshes the whole form on the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    @Override
    public void openUrl(String url) {
        // Only records the url; the platform opens it in the browser.
        openedUrls.add(url);
    }

    public String getLayoutId() {
        return layoutId;
    }

    /** The raw metadata of the form's layout. */
    public JSONObject getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Plug-ins that registered for toolbar item clicks. */
    public Set<AbstractFormPlugin> getItemClickPlugins() {
        return itemClickPlugins;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    /** Operations invoked by plug-ins or run by buttons, in order. */
    public List<String> getOperations() {
        return operations;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
