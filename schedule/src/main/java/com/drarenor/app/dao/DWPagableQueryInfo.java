package com.drarenor.app.dao;

/**
 * A query limited to one page: pageNumber counts from 1.
 */
public class DWPagableQueryInfo extends DWQueryInfo {
    private final int pageSize;
    private final int pageNumber;

    public DWPagableQueryInfo(int pageSize, int pageNumber) {
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
