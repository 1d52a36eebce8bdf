/*
 * Deletes and lists the contact rows of one schedule in dw_schedule_contact through the injected
 * DAO. Callers get the shared Spring bean from getInstance. On its first lookup, getInstance
 * copies the tenant SQL tag and the tenant column name from the schedule config provider into
 * static fields. Each statement method formats those values into its SQL when it is called, so
 * they must be in place before the first statement runs.
 */
package com.drarenor.app.schedule.dbservice;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.spring.SpringContextUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class DWScheduleContactDBService {
    @Autowired
    private DWDao dao;
    /**
     * Static, so one value is shared by every instance of this class; the text is appended
     * verbatim after the schedule_id condition.
     */
    private static String tenantSqlTag;
    private static String tenantColumnName;
    /**
     * %s takes the static tenantSqlTag or tenantColumnName as it is when the statement runs, so
     * getInstance may set them after the bean is built.
     */
    private final String querySQL = "select * from dw_schedule_contact where schedule_id = ? %s";
    private final String deleteSQL = "delete from dw_schedule_contact where schedule_id = ? %s";
    private final String deleteCrossTenantSQL = "delete from dw_schedule_contact where schedule_id = ? " +
            "  and %s = ? ";
    private static DWScheduleContactDBService instance = null;
    /**
     * Returns null when no bean of that name is registered and setInstance was never called. The
     * tenant values are read only on the first successful lookup, so an instance handed in through
     * setInstance keeps whatever the statics already hold.
     */
    public static DWScheduleContactDBService getInstance(){
        if(instance == null && SpringContextUtils.containsBean("DWScheduleContactDBService")){
            instance = SpringContextUtils.getBean("DWScheduleContactDBService");
            ScheduleConfigProvider scheduleConfigProvider = SpringContextUtils.getBean("scheduleConfigProvider");
            String columnTagName = scheduleConfigProvider.getTenantTagByColumnName();
            String tenantColumnName = scheduleConfigProvider.getTenantColumnName();
            instance.tenantSqlTag = columnTagName;
            instance.tenantColumnName = tenantColumnName;
        }
        return instance;
    }

    public static void setInstance(DWScheduleContactDBService ins) {
        instance = ins;
    }
    public int deleteScheduleContact(String scheduleId) throws Exception{
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return dao.update(option,String.format(deleteSQL, tenantSqlTag), scheduleId);
    }
    public int deleteScheduleContactCrossTenant(String scheduleId ,
                                                Object tenantId) throws Exception{
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // With the DAO's tenant option off, the row scope comes from tenantId bound to the
        // configured column; e.g. column tenant_col gives "... where schedule_id = ?   and
        // tenant_col = ?" with parameters scheduleId then tenantId.
        option.setTenantEnabled(false);
        return dao.update(option,String.format(deleteCrossTenantSQL, tenantColumnName), scheduleId , tenantId);
    }

    public Object queryScheduleContactList(String scheduleId) throws Exception {
        // The tag-formatted select goes straight to the DAO, and its result is returned unchanged.
        return dao.select(String.format(querySQL, tenantSqlTag) , scheduleId);
    }

    public static void setTenantColumnName(String tenantColumnName) {
        DWScheduleContactDBService.tenantColumnName = tenantColumnName;
    }

    public static void setTenantSqlTag(String tenantSqlTag) {
        DWScheduleContactDBService.tenantSqlTag = tenantSqlTag;
    }
}
