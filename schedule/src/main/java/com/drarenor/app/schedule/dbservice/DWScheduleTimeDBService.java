/*
 * Deletes and reads schedule time settings in dw_schedule_time through the injected DAO.
 * getInstance resolves the Spring bean once and pushes the config provider's tenant tag and column
 * name into static fields through the class's own static setters. deleteScheduleTime formats in
 * the tag. The cross-tenant delete instead turns the DAO's tenant option off and binds a tenant id
 * to the named column.
 */
package com.drarenor.app.schedule.dbservice;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.spring.SpringContextUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class DWScheduleTimeDBService {
    @Autowired
    private DWDao dao;
    private static String tenantSqlTag;
    private static String tenantColumnName;
    /**
     * %s takes the tenant tag or column name as it is when the statement runs, so getInstance may
     * set them after the bean is built.
     */
    private final String deleteSQL = "delete from dw_schedule_time where schedule_id = ? %s";
    private final String deleteCrossSQL = "delete from dw_schedule_time where schedule_id = ?  and %s = ? ";
    @Deprecated
    private final String deleteRRuleSQL = "delete from dw_schedule_time_rrule where schedule_id = ? %s";
    @Deprecated
    private final String querySQL = "select * from dw_schedule_time ";
    @Deprecated
    private final String queryRRuleSQL = "select * from dw_schedule_time_rrule ";
    /**
     * Used by getScheduleTimeInfo; the deprecated rrule lookup passes its own SQL and sets no
     * table.
     */
    private final String tableName = "dw_schedule_time";
    private static DWScheduleTimeDBService instance = null;
    public static DWScheduleTimeDBService getInstance(){
        // Null while no bean is registered and setInstance has not been called; an instance
        // supplied through setInstance does not load the tenant values.
        if(instance == null && SpringContextUtils.containsBean("DWScheduleTimeDBService")){
            instance = SpringContextUtils.getBean("DWScheduleTimeDBService");
            ScheduleConfigProvider configProvider = SpringContextUtils.getBean("scheduleConfigProvider");
            DWScheduleTimeDBService.setTenantSqlTag(configProvider.getTenantTagByColumnName());
            DWScheduleTimeDBService.setTenantColumnName(configProvider.getTenantColumnName());
        }
        return instance;
    }

    public static void setInstance(DWScheduleTimeDBService ins) {
        instance = ins;
    }

    public int deleteScheduleTime(String scheduleId) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return dao.update(option,String.format(deleteSQL, tenantSqlTag) , scheduleId);
    }
    public int deleteScheduleTimeCrossTenant(String scheduleId , Object tenantId) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        option.setTenantEnabled(false);
        // E.g. column tenant_col gives "delete from dw_schedule_time where schedule_id = ?  and
        // tenant_col = ?", bound to scheduleId then tenantId.
        return dao.update(option,String.format(deleteCrossSQL, tenantColumnName) , scheduleId , tenantId);
    }

    @Deprecated
    public int deleteScheduleTimeRRule(String scheduleId) throws Exception {
        // Uses the DAO overload without an option object, so management fields keep the DAO's
        // default handling here.
        return dao.update(String.format(deleteRRuleSQL, tenantSqlTag) , scheduleId);
    }

    public DWDataRow getScheduleTimeInfo(String scheduleId) throws Exception {
        DWQueryInfo queryInfo =  new DWQueryInfo();
        queryInfo.setTableName(tableName);
        queryInfo.addEqualInfo("schedule_id" , scheduleId);
        // Returns the single matching row through selectOne, with default option settings.
        return dao.selectOne(queryInfo, new DWDataSetOperationOption());
    }

    @Deprecated
    public DWDataRow getScheduleTimeRRuleInfo(String scheduleId) throws Exception {
        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.addEqualInfo("schedule_id" , scheduleId);
        return dao.selectOne(queryInfo, queryRRuleSQL, new DWDataSetOperationOption());
    }

    public static void setTenantColumnName(String tenantColumnName) {
        DWScheduleTimeDBService.tenantColumnName = tenantColumnName;
    }

    public static void setTenantSqlTag(String tenantSqlTag) {
        DWScheduleTimeDBService.tenantSqlTag = tenantSqlTag;
    }
}
