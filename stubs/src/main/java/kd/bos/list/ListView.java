// Stand-in for the Kingdee Cosmic platform: an open list of an entity's records.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Metadata;

public class ListView extends FormView {
    private final List<IListColumn> listColumns = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    /** Columns and filter columns are the entity's fields (a reference field filters by its number). */
    public ListView(ListShowParameter parameter, String layoutId) {
        super(parameter, layoutId);
        for (FieldProp prop : Metadata.entityType(parameter.getBillFormId()).getProperties().values()) {
            if (!"id".equals(prop.getName()) && !"entry".equals(prop.getType())) {
                listColumns.add(prop::getName);
                filterColumns.add(new FilterColumn("ref".equals(prop.getType()) ? prop.getName() + ".number" : prop.getName()));
            }
        }
    }

    /**
     * Queries the entity ("id" and the list columns) with the filters gathered and the non-blank default values of
     * the filter columns (a "ref.number" column compares the reference's id).
     */
    public void query(List<QFilter> gathered) {
        List<QFilter> filters = new ArrayList<>(gathered);
        for (FilterColumn column : filterColumns) {
            List<Object> values = new ArrayList<>(column.getDefaultValues() == null ? List.of() : column.getDefaultValues());
            values.add(column.getDefaultValue());
            values.removeIf(v -> v == null || v.toString().isBlank());
            if (!values.isEmpty()) {
                filters.add(new QFilter(column.getFieldName().replaceFirst("\\.number$", ""), "in", values));
            }
        }
        StringBuilder fields = new StringBuilder("id");
        listColumns.forEach(c -> fields.append(',').append(c.getListFieldKey()));
        rows = QueryServiceHelper.query(((ListShowParameter) getFormShowParameter()).getBillFormId(), fields.toString(),
                filters.toArray(new QFilter[0]));
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The rows of the last query: flat, with "id" and the column fields. */
    public DynamicObjectCollection getRows() {
        return rows;
    }
}
