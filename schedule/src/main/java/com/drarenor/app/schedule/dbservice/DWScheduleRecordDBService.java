/*
 * Reads and updates execution records in dw_schedule_record through the injected DAO. getInstance
 * fetches the Spring bean once and stores the config provider's tenant SQL tag in a static field.
 * The status, end-time and delete statements format that tag in after their execute_id condition
 * on each call.
 */
package com.drarenor.app.schedule.dbservice;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.spring.SpringContextUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class DWScheduleRecordDBService {
    @Autowired
    private DWDao dao;
    /**
     * Static and shared by all instances; setTenantSqlTag is the way to set it when the instance
     * came from setInstance.
     */
    private static String tenantSqlTag;
    /**
     * Base select handed to the DAO's paged query. Paging and filters come from the query info,
     * and no tenant tag is appended here.
     */
    private final String querySQL = "select * from dw_schedule_record" ;
    /**
     * %s takes tenantSqlTag as it is when the statement runs, so getInstance may set it after the
     * bean is built.
     */
    private final String updateStatusSQL = "update dw_schedule_record set execute_state = ? where execute_id = ? %s";
    private final String updateTimeSQL = "update dw_schedule_record set end_time = ? ,execute_state = ?  where execute_id = ? %s";
    private final String deleteSQL = "delete from dw_schedule_record where execute_id = ? %s";
    private static DWScheduleRecordDBService instance = null;

    public static DWScheduleRecordDBService getInstance(){
        // Returns null while no bean exists and none was set; the tag is loaded only on this first
        // lookup.
        if(instance == null && SpringContextUtils.containsBean("DWScheduleRecordDBService")){
            instance = SpringContextUtils.getBean("DWScheduleRecordDBService");
            ScheduleConfigProvider scheduleConfigProvider = SpringContextUtils.getBean("scheduleConfigProvider");
            String columnTagName = scheduleConfigProvider.getTenantTagByColumnName();
            instance.tenantSqlTag = columnTagName;
        }
        return instance;
    }

    public static void setInstance(DWScheduleRecordDBService ins) {
        instance = ins;
    }

    public Object updateByDataSet(DWDataSet dataSet) throws Exception{
        return dao.execute(dataSet);
    }

    public Object getResultList(DWPagableQueryInfo queryInfo) throws Exception {
        return dao.selectWithPage(queryInfo, querySQL);
    }

    /**
     * Runs the same paged query as getResultList.
     */
    public Object getResult(DWPagableQueryInfo queryInfo) throws Exception {
        return dao.selectWithPage(queryInfo, querySQL);
    }

    public int updateStatus(String executeId, String state) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return dao.update(option,String.format(updateStatusSQL, tenantSqlTag), state, executeId);
    }

    public int updateStatusAndEndTime(String executeId, String state, Object endTime) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // Bound in placeholder order: end time, state, then execute id.
        return dao.update(option,String.format(updateTimeSQL, tenantSqlTag), endTime, state, executeId);
    }

    public int delete(String executeId) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // Removes the record by execute id, narrowed by the tenant tag text.
        return dao.update(option,String.format(deleteSQL, tenantSqlTag), executeId);
    }

    public static void setTenantSqlTag(String tenantSqlTag) {
        DWScheduleRecordDBService.tenantSqlTag = tenantSqlTag;
    }
}
