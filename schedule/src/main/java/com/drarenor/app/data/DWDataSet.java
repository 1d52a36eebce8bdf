package com.drarenor.app.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tables by name. A select returns a set holding the queried table; DWDao.execute writes every table of a set.
 */
public class DWDataSet {
    private final Map<String, DWDataTable> tables = new LinkedHashMap<>();

    public DWDataTable newTable(String name) {
        DWDataTable table = new DWDataTable(name);
        tables.put(name, table);
        return table;
    }

    public DWDataTable getTable(String name) {
        return tables.get(name);
    }

    public Collection<DWDataTable> getTables() {
        return tables.values();
    }
}
