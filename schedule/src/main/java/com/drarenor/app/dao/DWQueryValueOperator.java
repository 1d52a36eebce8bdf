package com.drarenor.app.dao;

/**
 * How a field of a DWQueryCondition compares with its values.
 */
public enum DWQueryValueOperator {
    /**
     * field = value; a null value gives field IS NULL.
     */
    Equals,
    /**
     * field IN (values).
     */
    In
}
