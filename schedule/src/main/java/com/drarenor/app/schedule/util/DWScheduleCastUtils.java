/*
 * Turns a DWDataRow from dw_schedule into a DWScheduleQuartzInfo, field by field.
 */
package com.drarenor.app.schedule.util;

import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;

/**
 * Conversions of schedule rows.
 */
public class DWScheduleCastUtils {

    public static DWScheduleQuartzInfo convertDataRowToScheduleQuartzInfo(DWDataRow row) {
        DWScheduleQuartzInfo info = new DWScheduleQuartzInfo();
        // An absent column gives null. A column holding a different type, for example a number in
        // is_hot, throws ClassCastException.
        info.setScheduleId((String) row.get("schedule_id"));
        info.setTenantsid((String) row.get("tenantsid"));
        info.setEnableStatus((String) row.get("enable_status"));
        info.setIsHot((Boolean) row.get("is_hot"));
        return info;
    }
}
