package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's Row: one result row of a DataSet; an empty column gives null.
 */
public class Row {
    private final DynamicObject columns;

    public Row(DynamicObject columns) {
        this.columns = columns;
    }

    public Long getLong(String column) {
        return columns.get(column) == null ? null : columns.getLong(column);
    }

    public Boolean getBoolean(String column) {
        return columns.get(column) == null ? null : columns.getBoolean(column);
    }
}
