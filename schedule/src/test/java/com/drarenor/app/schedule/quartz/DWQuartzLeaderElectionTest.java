/*
 * Runs a standalone DWQuartz with leader election on, under its own scheduler name. It stages a
 * rival by writing rows directly, then calls electLeader three times. First, a rival with a fresh
 * check-in keeps the lead, and this instance stays in standby. Next, a check-in older than the
 * rival's 20-second interval lets this instance take over and leave standby. Last, after its own
 * lock row is removed, the instance is elected again and the row comes back.
 */
package com.drarenor.app.schedule.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.schedule.ScheduleTestConfiguration;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Two instances share the Quartz tables: the other one is played by its rows in QRTZ_LOCKS and
 * QRTZ_SCHEDULER_STATE.
 */
class DWQuartzLeaderElectionTest {

    private static final String NAME = "DWLeaderElectionTest";

    private JdbcTemplate jdbc;

    private String leader() {
        // The leader is the one lock row for this scheduler whose name is the holder's instance id
        // rather than a fixed lock name; queryForObject fails if there is none or more than one.
        return jdbc.queryForObject("select LOCK_NAME from QRTZ_LOCKS where SCHED_NAME = ? and LOCK_NAME not in ('STATE_ACCESS', 'TRIGGER_ACCESS', 'LEADER_ELECTION')",
                String.class, NAME);
    }

    @Test
    void oneInstanceLeadsAndAStaleLeaderIsReplaced() throws Exception {
        // A plain JdbcTemplate on the test data source, with no Spring context, is used to stage
        // the rival's rows.
        jdbc = new JdbcTemplate(new ScheduleTestConfiguration().dataSource());
        Properties properties = PropertiesLoaderUtils.loadAllProperties("quartz.properties");
        // A separate scheduler name keeps this test's Quartz rows apart from those of the
        // DWScheduleTest scheduler.
        properties.setProperty("org.quartz.scheduler.instanceName", NAME);
        properties.setProperty("leaderElectionScheduleEnabled", "TRUE");
        // A driver that refuses data-changing statements sent as queries
        properties.setProperty("org.quartz.dataSource.scheduleDS.driver", "com.mysql.cj.jdbc.Driver");
        properties.setProperty("org.quartz.dataSource.scheduleDS.URL", "jdbc:mysql://localhost:3306/test");
        DWQuartz quartz = new DWQuartz(properties);
        // electLeader and shutdown are static, so this instance must be the registered one.
        DWQuartz.setInstance(quartz);
        assertTrue(DWQuartz.isLeaderElectionScheduleEnabled());
        // Starting in standby leaves the decision to run to electLeader.
        quartz.standby();
        Scheduler scheduler = SchedulerRepository.getInstance().lookup(NAME);

        jdbc.update("delete from QRTZ_LOCKS where SCHED_NAME = ?", NAME);
        jdbc.update("delete from QRTZ_SCHEDULER_STATE where SCHED_NAME = ?", NAME);
        jdbc.update("insert into QRTZ_LOCKS values (?, 'other')", NAME);
        // Columns are scheduler name, instance name, last check-in (now) and check-in interval of
        // 20000 ms.
        jdbc.update("insert into QRTZ_SCHEDULER_STATE values (?, 'other', ?, 20000)", NAME, System.currentTimeMillis());
        DWQuartz.electLeader();
        assertEquals("other", leader());
        assertTrue(scheduler.isInStandbyMode());

        // A check-in 30000 ms old is past the 20000 ms interval, so the rival now counts as stale.
        jdbc.update("update QRTZ_SCHEDULER_STATE set LAST_CHECKIN_TIME = ? where INSTANCE_NAME = 'other'", System.currentTimeMillis() - 30000);
        DWQuartz.electLeader();
        assertEquals(scheduler.getSchedulerInstanceId(), leader());
        assertFalse(scheduler.isInStandbyMode());

        // Removing this instance's own lock row leaves no leader row; the next election restores
        // it.
        jdbc.update("delete from QRTZ_LOCKS where SCHED_NAME = ? and LOCK_NAME = ?", NAME, scheduler.getSchedulerInstanceId());
        DWQuartz.electLeader();
        assertEquals(scheduler.getSchedulerInstanceId(), leader());
        DWQuartz.shutdown();
    }
}
