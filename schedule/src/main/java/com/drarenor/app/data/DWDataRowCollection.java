package com.drarenor.app.data;

import java.util.ArrayList;

/**
 * The rows of a DWDataTable, in the order read or added.
 */
public class DWDataRowCollection extends ArrayList<DWDataRow> {
    private static final long serialVersionUID = 1L;
}
