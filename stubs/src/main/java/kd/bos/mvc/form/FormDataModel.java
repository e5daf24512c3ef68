// Stand-in for the Kingdee Cosmic platform: the data model of a form, one live data entity.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private final List<AbstractFormPlugin> plugins;

    /** A model of a new data entity of the type; changes are told to the plug-ins. */
    public FormDataModel(MainEntityType type, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
        this.plugins = plugins;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /** The field converts the value (text into a date field becomes a date, "" null); propertyChanged fires only on a change. */
    @Override
    public void setValue(String key, Object value) {
        FieldProp prop = type.getProperties().get(key);
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        Object now = dataEntity.get(key);
        if (prop != null && !Objects.equals(old, now)) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(now)});
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entities) {
    }
}
