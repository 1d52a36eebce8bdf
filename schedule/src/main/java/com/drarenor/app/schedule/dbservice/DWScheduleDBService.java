/*
 * Reads and writes schedule definitions in dw_schedule through the injected DAO, either with
 * tenant-tagged SQL strings or with DWQueryInfo objects aimed at the table. getInstance resolves
 * the Spring bean once and loads the tenant tag and column into static fields, which the tag-based
 * statements format in on each call. The lookups for hot, normal and deleted schedules return raw
 * row collections. queryDWScheduleQuartzInfo turns a single row into quartz info, and
 * assertExistedSchedule reports ids missing from the table through the exception provider bean.
 */
package com.drarenor.app.schedule.dbservice;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleThrowDWExceptionProvider;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class DWScheduleDBService {
    @Autowired
    private DWDao dao;
    /**
     * Shared by all instances; it is appended after the schedule_id condition in the delete and
     * status statements.
     */
    private static String tenantSqlTag;
    private static String tenantColumnName;
    @Deprecated
    private final String querySQL = "select * from dw_schedule ";
    @Deprecated
    private final String updateSQL = "update  from dw_schedule ";
    /**
     * %s takes the tenant tag or column name as it is when the statement runs, so getInstance may
     * set them after the bean is built.
     */
    private final String deleteSQL = "delete from dw_schedule where schedule_id = ? %s";
    private final String deleteCrossTenantSQL = "delete from dw_schedule where schedule_id = ? " +
            "and %s = ? ";
    private final String updateStatusSQL = "update dw_schedule set enable_status = ? where schedule_id = ? %s";
    /**
     * Target of every DWQueryInfo built here, and the name used to pull rows out of each returned
     * DWDataSet.
     */
    private final String tableName = "dw_schedule";
    private static DWScheduleDBService instance = null;

    /**
     * Null while no such bean exists and setInstance has not supplied one; the tenant statics are
     * filled only on this first lookup.
     */
    public static DWScheduleDBService getInstance(){
        if(instance == null && SpringContextUtils.containsBean("DWScheduleDBService")){
            instance = SpringContextUtils.getBean("DWScheduleDBService");
            ScheduleConfigProvider scheduleConfigProvider = SpringContextUtils.getBean("scheduleConfigProvider");
            String columnTagName = scheduleConfigProvider.getTenantTagByColumnName();
            String tenantColumnName = scheduleConfigProvider.getTenantColumnName();
            instance.tenantSqlTag = columnTagName;
            instance.tenantColumnName = tenantColumnName;
        }
        return instance;
    }

    public static void setInstance(DWScheduleDBService ins) {
        instance = ins;
    }

    public Object updateScheduleByDataSet(DWDataSet dataSet) throws Exception {

        return dao.execute(dataSet);
    }

    public int deleteSchedule(String scheduleId) throws Exception{
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return dao.update(option,String.format(deleteSQL, tenantSqlTag), scheduleId);
    }
    public int deleteScheduleCrossTenant(String scheduleId , Object tenantid ) throws Exception{
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // The tenant option is off here; instead tenantid is bound to the configured tenant column
        // as the second parameter.
        option.setTenantEnabled(false);
        return dao.update(option,String.format(deleteCrossTenantSQL, tenantColumnName), scheduleId , tenantid);
    }


    public Object getScheduleList(DWPagableQueryInfo queryInfo) throws Exception {
        // Overwrites the table name on the caller's query info, so any value the caller set there
        // is replaced.
        queryInfo.setTableName(tableName);
        return dao.select(queryInfo);
    }

    public DWDataRow getScheduleInfo(String scheduleId) throws Exception{
        DWQueryInfo queryInfo =  new DWQueryInfo();
        queryInfo.setTableName(tableName);
        queryInfo.addEqualInfo("schedule_id" , scheduleId);
        // A fresh option is passed, so management-field and tenant settings stay at their defaults
        // for this lookup.
        return dao.selectOne(queryInfo, new DWDataSetOperationOption());
    }

    public int enableSchedule(String id) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // Parameters follow placeholder order: the status value first, then the schedule id.
        // disableSchedule differs only in binding N.
        return dao.update(option,String.format(updateStatusSQL, tenantSqlTag), "Y" , id);
    }

    public int disableSchedule(String id) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return dao.update(option,String.format(updateStatusSQL, tenantSqlTag), "N" , id);
    }

    public DWScheduleQuartzInfo queryDWScheduleQuartzInfo(String scheduleId) throws Exception {
        DWScheduleQuartzInfo dwScheduleQuartzInfo = null;

        DWDataRow scheduleInfo = getScheduleInfo(scheduleId);
        // A missing schedule leaves the result null instead of raising an error, so callers must
        // check it before use.
        if(scheduleInfo != null){
            dwScheduleQuartzInfo = DWScheduleCastUtils.convertDataRowToScheduleQuartzInfo(scheduleInfo);
        }

        return dwScheduleQuartzInfo;
    }

    /**
     * 确认存在的Schedule，不存在时抛出异常
     * @param scheduleIdList 要确认的schedule id
     * @throws Exception 有不存在的schedule时抛出
     */
    public void assertExistedSchedule(List<String> scheduleIdList) throws Exception {
        // Works on a copy, so the caller's list is left untouched while found ids are struck out.
        List<String> reqScheduleList = new ArrayList<>(scheduleIdList);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        DWQueryInfo queryInfo = new DWQueryInfo(tableName);
        DWQueryCondition condition = new DWQueryCondition();
        condition.addFieldInfo("schedule_id", DWQueryValueOperator.In , reqScheduleList.toArray() );
        queryInfo.setCondition(condition);
        DWDataSet result = dao.select(queryInfo,option);
        DWDataRowCollection scheduleRows = result.getTable(tableName).getRows();
        for(DWDataRow row : scheduleRows){
            // removeIf drops every copy of a matching id. E.g. requested [a, b, a, c] with rows a
            // and c leaves [b], which is then passed to the provider with code 15001.
            reqScheduleList.removeIf(row.get("schedule_id")::equals);
        }
        if(reqScheduleList.size() > 0 ){
            ScheduleThrowDWExceptionProvider throwDWExceptionProvider = SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");
            throwDWExceptionProvider.exec("15001" , reqScheduleList.toArray() );
        }
    }

    public DWDataRowCollection getHotScheduleInfos() {
        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.setTableName(tableName);
        queryInfo.addEqualInfo("is_hot", true);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        option.setTenantEnabled(false);
        //热点schedule 不需要做租户隔离
        ScheduleRequestContextProvider requestContextProvider = SpringContextUtils.getBean(ScheduleRequestContextProvider.BEAN_NAME);
        // Replaces the current thread's request profile with an empty map before the query and
        // does not restore it, so later work on this thread sees the empty profile.
        requestContextProvider.setProfile(new HashMap<>());
        DWDataSet result = dao.select(queryInfo, option);
        return result.getTable(tableName).getRows();
    }

    public DWDataRowCollection getNormalScheduleInfos() {
        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.setTableName(tableName);
        queryInfo.addEqualInfo("is_hot",null);//非热点schedule 的 is_hot 为空
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // Like the hot lookup, this disables the tenant option, but it leaves the request profile
        // untouched.
        option.setTenantEnabled(false);
        DWDataSet result = dao.select(queryInfo, option);
        return result.getTable(tableName).getRows();
    }

    public DWDataRowCollection getDeleteScheduleInfos(DWQueryCondition condition) {
        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.setTableName(tableName);
        queryInfo.setCondition(condition);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Only management fields are disabled. The tenant option keeps its default, unlike in the
        // hot and normal lookups, and the caller's condition alone selects the rows.
        option.setManagementFieldEnabled(false);
        DWDataSet result = dao.select(queryInfo, option);
        return result.getTable(tableName).getRows();
    }

    /**
     * These static setters change the value for every instance at once; use them when the instance
     * came from setInstance.
     */
    public static void setTenantColumnName(String tenantColumnName) {
        DWScheduleDBService.tenantColumnName = tenantColumnName;
    }

    public static void setTenantSqlTag(String tenantSqlTag) {
        DWScheduleDBService.tenantSqlTag = tenantSqlTag;
    }
}
