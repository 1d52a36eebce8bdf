/*
 * Carries the four dw_schedule columns that DWScheduleCastUtils copies from a row: schedule id,
 * tenant id, enable status and hot flag.
 */
package com.drarenor.app.schedule.entity;

/**
 * A dw_schedule row.
 */
public class DWScheduleQuartzInfo {
    private String scheduleId;
    private String tenantsid;
    private String enableStatus;
    /**
     * A Boolean object rather than a boolean, so a null column value stays null instead of
     * becoming false.
     */
    private Boolean isHot;

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getTenantsid() {
        return tenantsid;
    }

    public void setTenantsid(String tenantsid) {
        this.tenantsid = tenantsid;
    }

    public String getEnableStatus() {
        return enableStatus;
    }

    public void setEnableStatus(String enableStatus) {
        this.enableStatus = enableStatus;
    }

    public Boolean getIsHot() {
        return isHot;
    }

    public void setIsHot(Boolean isHot) {
        this.isHot = isHot;
    }
}
