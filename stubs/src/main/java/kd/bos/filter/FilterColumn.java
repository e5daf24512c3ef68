// Stand-in for the Kingdee Cosmic platform: a field of a list's filter panel.
package kd.bos.filter;

import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private String defaultValue;
    private List<Object> defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = Arrays.asList(values);
    }
}
