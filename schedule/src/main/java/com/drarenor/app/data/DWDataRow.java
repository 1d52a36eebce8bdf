/*
 * Wraps a column-to-value map. The no-argument constructor uses a LinkedHashMap, so columns keep
 * the order they were set in. The map constructor keeps the caller's own map, so set and getValues
 * act on that map.
 */
package com.drarenor.app.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row: column name to value.
 */
public class DWDataRow {
    private final Map<String, Object> values;

    public DWDataRow() {
        this(new LinkedHashMap<>());
    }

    public DWDataRow(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public DWDataRow set(String column, Object value) {
        values.put(column, value);
        return this;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
