/*
 * Tests the schedule database services with the current tenant set to t1. The assertions check
 * that single-schedule reads, updates and deletes see only t1 rows, that the cross-tenant deletes
 * reach t2, and that the hot and normal lists span both tenants. Before each test the five tables
 * are emptied, and contact, time and rrule rows are seeded for s1 under both tenants. Schedule and
 * record rows are written by the tests through the services themselves. Helpers build dw_schedule
 * data sets and reduce result rows to sorted id/tenant strings, so assertions don't depend on row
 * order.
 */
package com.drarenor.app.schedule.dbservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.redis.DWRedisConfiguration;
import com.drarenor.app.schedule.DWScheduleConfiguration;
import com.drarenor.app.schedule.ScheduleTestConfiguration;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig({ScheduleTestConfiguration.class, DWRedisConfiguration.class, DWScheduleConfiguration.class})
class DWScheduleDBServicesTest {

    @Autowired
    private DataSource dataSource;

    private JdbcTemplate jdbc;

    @BeforeEach
    void twoTenants() {
        // The field is static and shared, so it is reset before every test; the t2 rows seeded
        // below are the ones a t1-scoped call must not see.
        ScheduleTestConfiguration.currentTenant = "t1";
        jdbc = new JdbcTemplate(dataSource);
        // Emptying every table, including the schedule and record tables the tests fill, keeps
        // rows from one test out of the next.
        for (String table : Arrays.asList("dw_schedule", "dw_schedule_contact", "dw_schedule_time", "dw_schedule_time_rrule", "dw_schedule_record")) {
            jdbc.update("delete from " + table);
        }
        // Values are positional, so they follow each table's column order; s1 gets one row per
        // tenant, with different values so a read shows which tenant it came from.
        jdbc.update("insert into dw_schedule_contact values ('s1', 't1', 'ann'), ('s1', 't2', 'bob')");
        jdbc.update("insert into dw_schedule_time values ('s1', 't1', '0 0 9 * * ?'), ('s1', 't2', '0 0 10 * * ?')");
        jdbc.update("insert into dw_schedule_time_rrule values ('s1', 't1', 'FREQ=DAILY'), ('s1', 't2', 'FREQ=WEEKLY')");
    }

    // Each array is schedule_id, tenantsid, enable_status, is_hot in that order; a null in the
    // last slot leaves is_hot null, which later puts the row in the normal list rather than the
    // hot one.
    private static DWDataSet schedules(Object[]... rows) {
        DWDataSet dataSet = new DWDataSet();
        DWDataTable table = dataSet.newTable("dw_schedule");
        for (Object[] row : rows) {
            table.newRow().set("schedule_id", row[0]).set("tenantsid", row[1]).set("enable_status", row[2]).set("is_hot", row[3]);
        }
        return dataSet;
    }

    // Sorting makes comparisons independent of query order; for example s1/t1 sorts before s1/t2,
    // which sorts before s2/t1.
    private static List<Object> ids(List<DWDataRow> rows) {
        return rows.stream().map(row -> row.get("schedule_id") + "/" + row.get("tenantsid")).sorted().collect(Collectors.toList());
    }

    @Test
    void schedulesAreSavedReadPagedAndSwitched() throws Exception {
        DWScheduleDBService service = DWScheduleDBService.getInstance();
        // The returned count covers all five rows, including the two under t2.
        assertEquals(5, service.updateScheduleByDataSet(schedules(new Object[]{"s1", "t1", "Y", true}, new Object[]{"s2", "t1", "Y", null},
                new Object[]{"s3", "t1", "Y", null}, new Object[]{"s1", "t2", "Y", true}, new Object[]{"s4", "t2", "N", null})));
        // Saving the same s1/t1 key again acts on the existing row: the read below finds N, not a
        // second row.
        service.updateScheduleByDataSet(schedules(new Object[]{"s1", "t1", "N", true}));

        // s1/t2 is still Y, so reading N shows the lookup is scoped to t1.
        assertEquals("N", service.getScheduleInfo("s1").get("enable_status"));
        assertEquals("t1", service.queryDWScheduleQuartzInfo("s1").getTenantsid());
        // s4 exists only under t2, so t1 finds nothing.
        assertNull(service.queryDWScheduleQuartzInfo("s4"));
        // t1 has three schedules (s1, s2, s3); with two rows per page, the second page holds only
        // the third.
        DWDataSet page = (DWDataSet) service.getScheduleList(new DWPagableQueryInfo(2, 2));
        assertEquals(Arrays.asList("s3/t1"), ids(page.getTable("dw_schedule").getRows()));

        // Only t1's s1 row changes, so the count is 1 even though s1 also exists under t2.
        assertEquals(1, service.enableSchedule("s1"));
        assertEquals("Y", service.getScheduleInfo("s1").get("enable_status"));
        assertEquals(1, service.disableSchedule("s2"));
        assertEquals("N", service.queryDWScheduleQuartzInfo("s2").getEnableStatus());

        // Both tenants' s1 rows come back, so this list is not tenant-scoped; rows with is_hot
        // null go to the normal list instead.
        assertEquals(Arrays.asList("s1/t1", "s1/t2"), ids(service.getHotScheduleInfos()));
        // s2 and s4 are disabled yet still listed, so enable_status does not filter this list.
        assertEquals(Arrays.asList("s2/t1", "s3/t1", "s4/t2"), ids(service.getNormalScheduleInfos()));
        DWQueryCondition condition = new DWQueryCondition().addFieldInfo("schedule_id", DWQueryValueOperator.In, "s1", "s4");
        // s1/t2 and s4/t2 match the condition but belong to t2, so only s1/t1 is returned.
        assertEquals(Arrays.asList("s1/t1"), ids(service.getDeleteScheduleInfos(condition)));
    }

    @Test
    void schedulesAreAssertedAndDeletedPerTenant() throws Exception {
        DWScheduleDBService service = DWScheduleDBService.getInstance();
        // s2 exists only under t2, which makes it invisible to the t1 checks and deletes below.
        service.updateScheduleByDataSet(schedules(new Object[]{"s1", "t1", "Y", null}, new Object[]{"s1", "t2", "Y", null}, new Object[]{"s2", "t2", "Y", null}));

        // A repeated id passes as long as it exists for t1.
        service.assertExistedSchedule(Arrays.asList("s1", "s1"));
        DWBusinessException missing = assertThrows(DWBusinessException.class, () -> service.assertExistedSchedule(Arrays.asList("s1", "s2", "s9")));
        // The message is code 15001 followed by the ids t1 lacks; s2 is reported because its only
        // row is under t2.
        assertEquals("15001 [s2, s9]", missing.getMessage());

        assertEquals(1, service.deleteSchedule("s1"));
        // The only s2 row is t2's, so a t1 delete removes nothing.
        assertEquals(0, service.deleteSchedule("s2"));
        assertEquals(1, service.deleteScheduleCrossTenant("s2", "t2"));
        // Only t1's s1 and t2's s2 were deleted, leaving s1/t2.
        assertEquals(Arrays.asList("s1/t2"), ids(service.getNormalScheduleInfos()));
    }

    @Test
    void contactsAreListedAndDeletedPerTenant() throws Exception {
        DWScheduleContactDBService service = DWScheduleContactDBService.getInstance();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> contacts = (List<Map<String, Object>>) service.queryScheduleContactList("s1");
        // Only ann, t1's contact, is returned; bob belongs to t2.
        assertEquals(1, contacts.size());
        assertEquals("ann", contacts.get(0).get("contact"));
        assertEquals(1, service.deleteScheduleContact("s1"));
        assertEquals(1, service.deleteScheduleContactCrossTenant("s1", "t2"));
        // The per-tenant delete removed ann and the cross-tenant one removed bob, so the table
        // ends up empty.
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_schedule_contact", Integer.class));
    }

    @Test
    @SuppressWarnings("deprecation")
    void timesAreReadAndDeletedPerTenant() throws Exception {
        DWScheduleTimeDBService service = DWScheduleTimeDBService.getInstance();
        assertEquals("0 0 9 * * ?", service.getScheduleTimeInfo("s1").get("cron_expression"));
        // s2 has no time row at all, so the lookup returns null rather than throwing.
        assertNull(service.getScheduleTimeInfo("s2"));
        assertEquals(1, service.deleteScheduleTime("s1"));
        assertEquals(1, service.deleteScheduleTimeCrossTenant("s1", "t2"));
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_schedule_time", Integer.class));

        // The rrule table is separate: deleting cron rows above left both rrule rows in place.
        assertEquals("FREQ=DAILY", service.getScheduleTimeRRuleInfo("s1").get("rrule"));
        assertEquals(1, service.deleteScheduleTimeRRule("s1"));
        // Only t2's weekly rule survives the t1 delete.
        assertEquals("FREQ=WEEKLY", jdbc.queryForObject("select rrule from dw_schedule_time_rrule", String.class));
    }

    @Test
    void recordsAreSavedPagedUpdatedAndDeleted() throws Exception {
        DWScheduleRecordDBService service = DWScheduleRecordDBService.getInstance();
        DWDataSet dataSet = new DWDataSet();
        DWDataTable table = dataSet.newTable("dw_schedule_record");
        table.newRow().set("execute_id", "e1").set("schedule_id", "s1").set("tenantsid", "t1").set("execute_state", "running");
        table.newRow().set("execute_id", "e2").set("schedule_id", "s1").set("tenantsid", "t1").set("execute_state", "running");
        table.newRow().set("execute_id", "e3").set("schedule_id", "s1").set("tenantsid", "t2").set("execute_state", "running");
        // e3 is stored under t2, so it appears in the count of 3 but not in t1's page below.
        assertEquals(3, service.updateByDataSet(dataSet));

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> page = (List<Map<String, Object>>) service.getResultList(new DWPagableQueryInfo(10, 1));
        // The page is large enough for every row, yet only e1 and e2 come back because e3 belongs
        // to t2.
        assertEquals(2, page.size());
        assertEquals(1, service.updateStatus("e1", "done"));
        Timestamp endTime = Timestamp.valueOf("2026-12-17 10:00:00");
        assertEquals(1, service.updateStatusAndEndTime("e2", "failed", endTime));
        // The stored end_time must equal the timestamp passed in.
        assertEquals(endTime, jdbc.queryForObject("select end_time from dw_schedule_record where execute_id = 'e2'", Timestamp.class));
        assertEquals(1, service.delete("e1"));
        // e1 is gone, e2 holds its final state and e3 was never touched.
        assertEquals(Arrays.asList("e2:failed", "e3:running"),
                jdbc.queryForList("select concat(execute_id, ':', execute_state) from dw_schedule_record order by execute_id", String.class));
    }
}
