// Stand-in for the Kingdee Cosmic platform: what a plug-in can ask of its form.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void returnDataToParent(Object data);

    void close();

    void invokeOperation(String opKey);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void updateView();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void openUrl(String url);
}
