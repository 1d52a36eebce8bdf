package com.drarenor.app.data;

/**
 * Options of one DAO operation. Tenant filtering is on by default: the DAO then binds the current
 * tenant wherever the SQL holds the tenant tag, and adds it to queries built from a DWQueryInfo.
 */
public class DWDataSetOperationOption {
    private boolean tenantEnabled = true;
    /**
     * Kept for callers; the schedule tables have no management columns.
     */
    private boolean managementFieldEnabled = true;

    public boolean isTenantEnabled() {
        return tenantEnabled;
    }

    public void setTenantEnabled(boolean tenantEnabled) {
        this.tenantEnabled = tenantEnabled;
    }

    public void setManagementFieldEnabled(boolean managementFieldEnabled) {
        this.managementFieldEnabled = managementFieldEnabled;
    }
}
