/*
 * Pairs a table name with its rows. newRow makes an empty row, appends it to the rows and returns
 * it, so the caller fills in columns that are already part of the table.
 */
package com.drarenor.app.data;

/**
 * The rows of one database table.
 */
public class DWDataTable {
    private final String name;
    private final DWDataRowCollection rows = new DWDataRowCollection();

    public DWDataTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DWDataRowCollection getRows() {
        return rows;
    }

    public DWDataRow newRow() {
        DWDataRow row = new DWDataRow();
        rows.add(row);
        return row;
    }
}
