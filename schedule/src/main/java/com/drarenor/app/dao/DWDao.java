/*
 * update and the SQL-string select send caller SQL through resolveTenantTag, which replaces the
 * tenant tag and inserts the tenant parameter at the matching position. The DWQueryInfo selects
 * build their WHERE clause, tenant condition and page limits in query, then wrap the rows as
 * DWDataRow objects. execute writes a DWDataSet row by row as upserts, with no tenant handling.
 * The tenant is read from the request context on every call, so it is the calling thread's tenant
 * at that moment.
 */
package com.drarenor.app.dao;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the schedule services' SQL on the caller's DataSource. With tenant filtering on, the tenant
 * tag in SQL becomes a condition on the tenant column bound to the current tenant, and queries
 * built from a DWQueryInfo get that condition too; with it off, the tag becomes nothing.
 */
public class DWDao {
    /**
     * Built once from the caller's DataSource; every statement in this class runs through it.
     */
    private final JdbcTemplate jdbcTemplate;
    /**
     * Both providers are field-injected, so they are null until the container has wired this
     * object; tag resolution and tenant conditions need them.
     */
    @Autowired
    private ScheduleConfigProvider scheduleConfigProvider;
    @Autowired
    private ScheduleRequestContextProvider scheduleRequestContextProvider;

    public DWDao(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public int update(String sql, Object... params) {
        return update(new DWDataSetOperationOption(), sql, params);
    }

    public int update(DWDataSetOperationOption option, String sql, Object... params) {
        // Copied into a mutable list because resolveTenantTag may insert the tenant among the
        // parameters.
        List<Object> values = new ArrayList<>(Arrays.asList(params));
        return jdbcTemplate.update(resolveTenantTag(option, sql, values), values.toArray());
    }

    public List<Map<String, Object>> select(String sql, Object... params) {
        List<Object> values = new ArrayList<>(Arrays.asList(params));
        return jdbcTemplate.queryForList(resolveTenantTag(new DWDataSetOperationOption(), sql, values), values.toArray());
    }

    public DWDataSet select(DWQueryInfo queryInfo) {
        return select(queryInfo, new DWDataSetOperationOption());
    }

    public DWDataSet select(DWQueryInfo queryInfo, DWDataSetOperationOption option) {
        DWDataSet dataSet = new DWDataSet();
        DWDataTable table = dataSet.newTable(queryInfo.getTableName());
        for (Map<String, Object> values : query(queryInfo, "select * from " + queryInfo.getTableName(), option)) {
            table.getRows().add(new DWDataRow(values));
        }
        return dataSet;
    }

    public DWDataRow selectOne(DWQueryInfo queryInfo, DWDataSetOperationOption option) {
        return selectOne(queryInfo, "select * from " + queryInfo.getTableName(), option);
    }

    /**
     * The rows come from sql; queryInfo adds only its conditions.
     */
    public DWDataRow selectOne(DWQueryInfo queryInfo, String sql, DWDataSetOperationOption option) {
        List<Map<String, Object>> rows = query(queryInfo, sql, option);
        // Returns null when no row matches, and otherwise only the first row; no limit is added to
        // the SQL.
        return rows.isEmpty() ? null : new DWDataRow(rows.get(0));
    }

    public List<Map<String, Object>> selectWithPage(DWPagableQueryInfo queryInfo, String sql) {
        return query(queryInfo, sql, new DWDataSetOperationOption());
    }

    /**
     * Inserts every row of every table, or updates the row with the same key; returns the rows written.
     */
    public int execute(DWDataSet dataSet) {
        int written = 0;
        for (DWDataTable table : dataSet.getTables()) {
            for (DWDataRow row : table.getRows()) {
                Map<String, Object> values = row.getValues();
                // For example, columns schedule_id and tenantsid build "insert into dw_schedule
                // (schedule_id, tenantsid) values (?, ?) on duplicate key update schedule_id =
                // values(schedule_id), tenantsid = values(tenantsid)". keySet and values iterate
                // the same map in the same order, so the columns and parameters line up.
                String sql = "insert into " + table.getName() + " (" + String.join(", ", values.keySet()) + ") values ("
                        + String.join(", ", Collections.nCopies(values.size(), "?")) + ") on duplicate key update "
                        + values.keySet().stream().map(column -> column + " = values(" + column + ")").collect(Collectors.joining(", "));
                jdbcTemplate.update(sql, values.values().toArray());
                // Counts the rows sent, not the affected-row count that update returns.
                written++;
            }
        }
        return written;
    }

    private List<Map<String, Object>> query(DWQueryInfo queryInfo, String sql, DWDataSetOperationOption option) {
        List<String> clauses = new ArrayList<>(queryInfo.getCondition().getClauses());
        List<Object> params = new ArrayList<>(queryInfo.getCondition().getParams());
        if (option.isTenantEnabled()) {
            clauses.add(scheduleConfigProvider.getTenantColumnName() + " = ?");
            params.add(scheduleRequestContextProvider.getTenantId());
        }
        // The clauses are joined with "and" after a WHERE added here, so the given sql must have
        // no WHERE of its own.
        if (!clauses.isEmpty()) {
            sql += " where " + String.join(" and ", clauses);
        }
        if (queryInfo instanceof DWPagableQueryInfo) {
            DWPagableQueryInfo page = (DWPagableQueryInfo) queryInfo;
            sql += " limit ? offset ?";
            params.add(page.getPageSize());
            // Page numbers start at 1: page 3 with a page size of 20 binds limit 20 and offset 40.
            params.add((page.getPageNumber() - 1) * page.getPageSize());
        }
        return jdbcTemplate.queryForList(sql, params.toArray());
    }

    /**
     * Replaces the tenant tag; with tenant filtering on, the current tenant is bound at the tag's place among params.
     */
    private String resolveTenantTag(DWDataSetOperationOption option, String sql, List<Object> params) {
        String tag = scheduleConfigProvider.getTenantTagByColumnName();
        // Only the first occurrence gets the tenant condition when filtering is on; with filtering
        // off, replace removes every occurrence.
        int index = sql.indexOf(tag);
        if (index < 0) {
            return sql;
        }
        if (!option.isTenantEnabled()) {
            return sql.replace(tag, "");
        }
        String before = sql.substring(0, index);
        // The tenant's position is the count of ? before the tag. For "select * from t where id =
        // ? ${tenantsid} and x = ?" with params [5, 7], one ? precedes the tag, so params become
        // [5, tenant, 7] and the SQL reads "id = ?  and tenantsid = ?  and x = ?". A ? inside a
        // literal before the tag is counted too.
        params.add(before.replaceAll("[^?]", "").length(), scheduleRequestContextProvider.getTenantId());
        return before + " and " + scheduleConfigProvider.getTenantColumnName() + " = ? " + sql.substring(index + tag.length());
    }
}
