/*
 * Wires a runnable demo on Spring: its beans give the schedule and Redis modules a DataSource, a
 * Lettuce connection, a per-thread tenant context, tenant settings, an exception factory and a key
 * prefix rule. main starts one context from this class plus the two modules' configurations and
 * sets the tenant on its own thread. It then saves and reads back a schedule row, fires a Quartz
 * job and waits for it, and writes and reads a tenant-prefixed Redis key. The tenant must be set
 * first, because the DAO's tenant condition and the prefix rule both read it from the calling
 * thread.
 */
package com.drarenor.app.example;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.redis.DWRedisConfiguration;
import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.app.schedule.DWScheduleConfiguration;
import com.drarenor.app.schedule.dbservice.DWScheduleDBService;
import com.drarenor.app.schedule.quartz.DWQuartz;
import com.obnenia.component.redis.api.RedisPrefixProvider;
import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleThrowDWExceptionProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * A caller of both modules: it supplies the provider beans, the DataSource, the RedisConnectionFactory,
 * quartz.properties and application.properties, then saves a schedule, runs a job and uses Redis.
 */
@Configuration
@PropertySource("classpath:application.properties")
public class ExampleApplication {

    /**
     * Counted down by PrintJob and awaited by main; with a count of 1 the first firing releases
     * main, and later firings leave it at zero.
     */
    private static final CountDownLatch jobRuns = new CountDownLatch(1);

    /**
     * Static nested, so the scheduler can create it through its public no-argument constructor
     * without an enclosing instance.
     */
    public static class PrintJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            // The merged map joins the job detail's data with the trigger's; the trigger's map is
            // empty, so "message" comes from the job detail built in main.
            System.out.println("job fired: " + context.getJobDetail().getKey() + " says " + context.getMergedJobDataMap().get("message"));
            jobRuns.countDown();
        }
    }

    /**
     * Creates the schedule tables, and Quartz's tables when they are missing.
     */
    @Bean
    public DataSource dataSource(Environment settings) throws Exception {
        DataSource dataSource = new DriverManagerDataSource(settings.getProperty("db.url"), settings.getProperty("db.user"), settings.getProperty("db.password"));
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("schedule-schema.sql"));
        // Looks up QRTZ_LOCKS through JDBC metadata in the connection's catalog; when no row comes
        // back, Quartz's MySQL InnoDB script is queued after the schedule script. The connection
        // and result set are closed before any script runs.
        try (Connection connection = dataSource.getConnection();
             ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "QRTZ_LOCKS", null)) {
            if (!tables.next()) {
                populator.addScript(new ClassPathResource("org/quartz/impl/jdbcjobstore/tables_mysql_innodb.sql"));
            }
        }
        // Lines starting with either "--" or "#" are treated as comments and skipped in both
        // scripts.
        populator.setCommentPrefixes("--", "#");
        // Runs the queued scripts in the order added, schedule-schema.sql first; a failing
        // statement throws, which stops creation of this bean.
        populator.execute(dataSource);
        return dataSource;
    }

    @Bean
    public LettuceConnectionFactory redisConnectionFactory(Environment settings) {
        return new LettuceConnectionFactory(settings.getProperty("redis.host"), Integer.parseInt(settings.getProperty("redis.port")));
    }

    @Bean
    public ScheduleRequestContextProvider scheduleRequestContextProvider() {
        return new ThreadProfileRequestContextProvider();
    }

    @Bean
    public ScheduleConfigProvider scheduleConfigProvider() {
        return new ScheduleConfigProvider() {
            @Override
            public String getTenantTagByColumnName() {
                // DWDao looks for this exact tag in SQL and replaces it with a tenant condition on
                // the column below, or with nothing.
                return "${tenantsid}";
            }

            @Override
            public String getTenantColumnName() {
                return "tenantsid";
            }

            @Override
            public long getDistributedScheduleWorkerTimeout(String defaultSeconds) {
                // The default is used as is; a non-numeric string makes Long.parseLong throw
                // NumberFormatException.
                return Long.parseLong(defaultSeconds);
            }
        };
    }

    @Bean
    public ScheduleThrowDWExceptionProvider scheduleThrowDWExceptionProvider() {
        // Every call throws, with the code and the arguments' text as message; for example, code
        // E1 with args ["a"] gives "E1 [a]".
        return (code, args) -> {
            throw new DWBusinessException(code + " " + Arrays.toString(args));
        };
    }

    /**
     * Puts the current tenant before the key.
     */
    @Bean
    public RedisPrefixProvider redisPrefixProvider(ScheduleRequestContextProvider requestContextProvider) {
        // The tenantSid argument is ignored, and the tenant is read from the current thread's
        // profile at each key lookup. For tenant1, type "example" and name "greeting" become
        // "tenant1:example:greeting"; on a thread with no tenant, the prefix is "null:".
        return tenantSid -> key -> requestContextProvider.getTenantId() + ":" + key;
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                ExampleApplication.class, DWRedisConfiguration.class, DWScheduleConfiguration.class)) {
            // Must come before the database and Redis calls: it sets the tenant for this thread
            // only, and both the tenant condition and the key prefix read it from here.
            context.getBean(ScheduleRequestContextProvider.class).setProfile(Collections.singletonMap("tenantsid", "tenant1"));

            DWScheduleDBService scheduleService = DWScheduleDBService.getInstance();
            DWDataSet dataSet = new DWDataSet();
            // The tenantsid value written into the row is the same tenant that was set on this
            // thread above.
            dataSet.newTable("dw_schedule").newRow().set("schedule_id", "daily-report").set("tenantsid", "tenant1").set("enable_status", "Y");
            System.out.println("schedules saved: " + scheduleService.updateScheduleByDataSet(dataSet));
            System.out.println("schedule read back: " + scheduleService.getScheduleInfo("daily-report").getValues());
            System.out.println("enabled: " + scheduleService.queryDWScheduleQuartzInfo("daily-report").getEnableStatus());

            DWQuartz quartz = DWQuartz.getInstance();
            System.out.println("scheduler: " + DWQuartz.getSchedulerName());
            quartz.deleteJob("example");
            JobDataMap jobData = new JobDataMap(Collections.singletonMap("message", "hello from Quartz"));
            // The trigger and the job detail are built from the same two identifiers,
            // "daily-report" and "example". The trigger gets an empty data map, so the job's
            // "message" is the only entry PrintJob sees.
            quartz.scheduleJob(DWQuartz.createSimpleTrigger("daily-report", "example", 1, DateBuilder.IntervalUnit.MINUTE, new Date(), null, 0, new JobDataMap()),
                    quartz.createJobDetail("daily-report", "example", jobData, PrintJob.class));
            // await gives true once PrintJob has counted down, or false after 30 seconds without a
            // firing.
            System.out.println("job ran: " + jobRuns.await(30, TimeUnit.SECONDS));

            DWRedisService redisService = context.getBean(DWRedisService.class);
            String key = redisService.getPrefixKey("example", "greeting");
            // Stored with a 60-second lifetime, so getExpire below reports at most 60 seconds
            // left.
            redisService.set(key, "hello from Redis", 60);
            System.out.println("redis " + key + " = " + redisService.get(key) + " (expires in " + redisService.getExpire(key) + " s)");
        }
    }
}
