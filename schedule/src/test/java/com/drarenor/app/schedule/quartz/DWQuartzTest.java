/*
 * Exercises DWQuartz on the scheduler the Spring test context starts under the name
 * DWScheduleTest, emptying its store before each test. CountingJob marks each run on a latch keyed
 * by job name, so a test can wait for a named job. Jobs carry one data entry, old=1, and triggers
 * built on NEVER keep jobs stored without running them. The tests cover firing by each trigger
 * kind; storing, replacing and removing jobs and triggers; recurrence-rule fire times read back
 * from the store; and misfire handling.
 */
package com.drarenor.app.schedule.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.redis.DWRedisConfiguration;
import com.drarenor.app.schedule.DWScheduleConfiguration;
import com.drarenor.app.schedule.ScheduleTestConfiguration;
import com.drarenor.app.schedule.entity.UpdateBatchPojo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.triggers.RecurrenceRuleTriggerImpl;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig({ScheduleTestConfiguration.class, DWRedisConfiguration.class, DWScheduleConfiguration.class})
class DWQuartzTest {

    // Quartz creates job classes by reflection, which needs a public class with a no-argument
    // constructor.
    public static class CountingJob implements Job {
        /**
         * Static because Quartz makes a new job instance per run; each latch starts at 1, so the
         * first run opens it and later runs change nothing.
         */
        static final Map<String, CountDownLatch> runs = new ConcurrentHashMap<>();

        static CountDownLatch runsOf(String jobName) {
            // computeIfAbsent gives the waiting test and the job thread the same latch, whichever
            // reaches it first.
            return runs.computeIfAbsent(jobName, name -> new CountDownLatch(1));
        }

        @Override
        public void execute(JobExecutionContext context) {
            runsOf(context.getJobDetail().getKey().getName()).countDown();
        }
    }

    private static final String GROUP = "dwtest";
    // Fires only at 09:00 on 1 January 2099, so jobs under this trigger stay stored but idle.
    private static final String NEVER = "0 0 9 1 1 ? 2099";

    private DWQuartz quartz;
    private Scheduler scheduler;

    @BeforeEach
    void emptyStore() throws Exception {
        quartz = DWQuartz.getInstance();
        scheduler = SchedulerRepository.getInstance().lookup("DWScheduleTest");
        // clear removes every job, trigger and calendar, so no test sees another's leftovers.
        scheduler.clear();
    }

    private JobDetail job(String name) throws Exception {
        // The old=1 entry is what updateJobData must keep when it adds new data.
        return quartz.createJobDetail(name, GROUP, new JobDataMap(Collections.singletonMap("old", "1")), CountingJob.class);
    }

    private static Trigger never(String name) {
        return DWQuartz.createTrigger(name, GROUP, NEVER, 0, new JobDataMap());
    }

    private static Date at(String time) throws Exception {
        // Parsed in the default time zone at minute precision, matching how the fire-time
        // assertions compare dates.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
    }

    @Test
    void everyKindOfTriggerFiresItsJob() throws Exception {
        Date now = new Date();
        // Six asterisks fire every second.
        quartz.scheduleJob(DWQuartz.createTrigger("cron", GROUP, "* * * * * ?", 2, new JobDataMap()), job("cron"));
        quartz.scheduleJob(DWQuartz.createCalendarTrigger("calendar", GROUP, 1, IntervalUnit.HOUR, now, null, new JobDataMap()), job("calendar"));
        quartz.scheduleJob(DWQuartz.createSimpleTrigger("simple", GROUP, 1, IntervalUnit.MINUTE, now, null, 1, new JobDataMap()), job("simple"));
        quartz.scheduleJob(DWQuartz.createRecurrenceRuleTrigger("rrule", GROUP, "FREQ=SECONDLY", now, null, new JobDataMap()), job("rrule"));
        quartz.addJob(job("now"));
        // The job has no trigger of its own; triggerJob fires it once, immediately.
        quartz.triggerJob(new JobKey("now", GROUP));
        for (String name : new String[]{"cron", "calendar", "simple", "rrule", "now"}) {
            // Each job gets up to 20 seconds; a latch already opened returns at once.
            assertTrue(CountingJob.runsOf(name).await(20, TimeUnit.SECONDS), name + " did not run");
        }
    }

    @Test
    void jobsAndTriggersAreStoredReplacedAndRemoved() throws Exception {
        // The expression's only fire time is in 2000, and the assertion expects scheduleJob to
        // store nothing for it.
        quartz.scheduleJob(DWQuartz.createTrigger("past", GROUP, "0 0 0 1 1 ? 2000", -1, new JobDataMap()), job("past"));
        assertFalse(scheduler.checkExists(new JobKey("past", GROUP)));

        quartz.scheduleJob(new HashSet<>(Arrays.asList(never("a1"), never("a2"))), job("a"));
        quartz.scheduleJobs(Collections.singletonMap(job("b"), Collections.singleton(never("b1"))));
        assertEquals(2, scheduler.getTriggersOfJob(new JobKey("a", GROUP)).size());
        assertTrue(scheduler.checkExists(new TriggerKey("b1", GROUP)));

        // Storing a with only a3 drops a1 and a2, leaving a3 as its sole trigger.
        quartz.deleteBeforeStoreJobsAndTriggers(Collections.singletonList(new UpdateBatchPojo(job("a"), Collections.singleton(never("a3")))));
        List<? extends Trigger> triggersOfA = scheduler.getTriggersOfJob(new JobKey("a", GROUP));
        assertEquals(1, triggersOfA.size());
        assertEquals(new TriggerKey("a3", GROUP), triggersOfA.get(0).getKey());

        quartz.addJob(job("c"));
        // The new entry is merged in: old stays 1 and new becomes 2.
        assertTrue(quartz.updateJobData(new JobKey("c", GROUP), Collections.singletonMap("new", "2")));
        JobDataMap data = scheduler.getJobDetail(new JobKey("c", GROUP)).getJobDataMap();
        assertEquals("1", data.get("old"));
        assertEquals("2", data.get("new"));

        // Called with the job's name b, yet it removes the trigger b1, so the lookup goes by job
        // key.
        quartz.unScheduleJob("b", GROUP);
        assertFalse(scheduler.checkExists(new TriggerKey("b1", GROUP)));
        assertTrue(quartz.deleteJob(new JobKey("c", GROUP)));
        assertFalse(scheduler.checkExists(new JobKey("c", GROUP)));
        // Deleting by group removes a, the last job left in it.
        assertTrue(quartz.deleteJob(GROUP));
        assertFalse(scheduler.checkExists(new JobKey("a", GROUP)));
    }

    @Test
    void recurrenceRuleTriggerFollowsItsRuleThroughTheJobStore() throws Exception {
        // Between 08:00 on 1 January and 12:00 on 3 January 2030, a daily 09:30 rule yields three
        // fire times: the 1st, 2nd and 3rd.
        Trigger trigger = DWQuartz.createRecurrenceRuleTrigger("daily", GROUP, "FREQ=DAILY;BYHOUR=9;BYMINUTE=30",
                at("2030-01-01 08:00"), at("2030-01-03 12:00"), new JobDataMap());
        quartz.scheduleJob(trigger, job("daily"));

        // Reading the trigger back from the store checks that the rule survives storage.
        Trigger stored = scheduler.getTrigger(new TriggerKey("daily", GROUP));
        assertEquals(at("2030-01-01 09:30"), stored.getNextFireTime());
        assertEquals(at("2030-01-02 09:30"), stored.getFireTimeAfter(stored.getNextFireTime()));
        assertEquals(at("2030-01-03 09:30"), stored.getFinalFireTime());
        assertNull(stored.getFireTimeAfter(at("2030-01-03 09:30")));
    }

    @Test
    void recurrenceRuleTriggerMisfirePolicies() throws Exception {
        // A 2020 start puts the first fire time years in the past, so the trigger is already
        // misfired.
        RecurrenceRuleTriggerImpl trigger = (RecurrenceRuleTriggerImpl) DWQuartz.createRecurrenceRuleTrigger("late", GROUP,
                "FREQ=DAILY;BYHOUR=9;BYMINUTE=30", at("2020-01-01 08:00"), null, new JobDataMap());
        // Sets the next fire time to the rule's first occurrence, 09:30 on 1 January 2020.
        trigger.computeFirstFireTime(null);
        long before = System.currentTimeMillis();
        // Under the default instruction, the next fire time moves to the present, within a second.
        trigger.updateAfterMisfire(null);
        assertTrue(trigger.getNextFireTime().getTime() - before < 1000);

        // DO_NOTHING skips to the rule's next occurrence after now: a 09:30 within the coming day.
        trigger.setMisfireInstruction(RecurrenceRuleTriggerImpl.MISFIRE_INSTRUCTION_DO_NOTHING);
        trigger.updateAfterMisfire(null);
        Date next = trigger.getNextFireTime();
        assertTrue(next.getTime() > before && next.getTime() - before <= TimeUnit.DAYS.toMillis(1));
        assertEquals(30, next.getMinutes());
    }
}
