/*
 * Holds a table name and a condition that starts out empty, so addEqualInfo works without a
 * setCondition call first; setCondition replaces the condition, and anything added to the old one
 * no longer counts.
 */
package com.drarenor.app.dao;

/**
 * A query on one table with its conditions.
 */
public class DWQueryInfo {
    private String tableName;
    private DWQueryCondition condition = new DWQueryCondition();

    public DWQueryInfo() {
    }

    public DWQueryInfo(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public DWQueryCondition getCondition() {
        return condition;
    }

    public void setCondition(DWQueryCondition condition) {
        this.condition = condition;
    }

    /**
     * A null value becomes "field is null" and binds no parameter, rather than comparing with
     * null.
     */
    public void addEqualInfo(String field, Object value) {
        condition.addFieldInfo(field, DWQueryValueOperator.Equals, value);
    }
}
