/*
 * Wires the schedule module together. Each DB service gets its static tenant settings from the
 * provider before its instance is created. The worker list is parsed from the environment.
 * DWQuartz is published as the static instance with its RedisTemplate and is then started or put
 * in standby. The election executor takes DWQuartz as a parameter, so Spring creates it after the
 * scheduler and destroys it first. The election task reaches the scheduler only through DWQuartz's
 * static methods.
 */
package com.drarenor.app.schedule;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.dbservice.DWScheduleContactDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleDistributeWorkerConfigService;
import com.drarenor.app.schedule.dbservice.DWScheduleRecordDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleTimeDBService;
import com.drarenor.app.schedule.quartz.DWQuartz;
import com.obnenia.component.schedule.api.ScheduleConfigProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * The schedule module's beans, under the names that their getInstance methods look up, on the
 * caller's DataSource, provider beans, quartz.properties and settings
 * (dw.distributed.schedule.worker.server.port, dw.distributed.schedule.workers).
 * Needs the redis module's configuration for its RedisTemplate.
 */
@Configuration
public class DWScheduleConfiguration {

    private static final Log log = LogFactory.getLog(DWScheduleConfiguration.class);

    /**
     * A static method lets Spring create this bean without first creating the configuration class.
     */
    @Bean
    public static SpringContextUtils springContextUtils() {
        return new SpringContextUtils();
    }

    @Bean(name = "DWDao")
    public DWDao dwDao(DataSource dataSource) {
        return new DWDao(dataSource);
    }

    /**
     * The services' SQL reads the static tenant tag and column, set here from the provider, so the beans work without getInstance too.
     */
    @Bean(name = "DWScheduleDBService")
    public DWScheduleDBService dwScheduleDBService(ScheduleConfigProvider scheduleConfigProvider) {
        // The statics are set before the constructor runs, so every service instance already sees
        // the provider's tag and column.
        DWScheduleDBService.setTenantSqlTag(scheduleConfigProvider.getTenantTagByColumnName());
        DWScheduleDBService.setTenantColumnName(scheduleConfigProvider.getTenantColumnName());
        return new DWScheduleDBService();
    }

    @Bean(name = "DWScheduleContactDBService")
    public DWScheduleContactDBService dwScheduleContactDBService(ScheduleConfigProvider scheduleConfigProvider) {
        DWScheduleContactDBService.setTenantSqlTag(scheduleConfigProvider.getTenantTagByColumnName());
        DWScheduleContactDBService.setTenantColumnName(scheduleConfigProvider.getTenantColumnName());
        return new DWScheduleContactDBService();
    }

    @Bean(name = "DWScheduleTimeDBService")
    public DWScheduleTimeDBService dwScheduleTimeDBService(ScheduleConfigProvider scheduleConfigProvider) {
        DWScheduleTimeDBService.setTenantSqlTag(scheduleConfigProvider.getTenantTagByColumnName());
        DWScheduleTimeDBService.setTenantColumnName(scheduleConfigProvider.getTenantColumnName());
        return new DWScheduleTimeDBService();
    }

    @Bean(name = "DWScheduleRecordDBService")
    public DWScheduleRecordDBService dwScheduleRecordDBService(ScheduleConfigProvider scheduleConfigProvider) {
        // This service takes only the tenant tag; no column name is set here.
        DWScheduleRecordDBService.setTenantSqlTag(scheduleConfigProvider.getTenantTagByColumnName());
        return new DWScheduleRecordDBService();
    }

    @Bean(name = "dw-distributed-schedule-properties")
    public DWDistributedScheduleProperties dwDistributedScheduleProperties(Environment environment) {
        DWDistributedScheduleProperties properties = new DWDistributedScheduleProperties();
        // Stays null when the property is unset.
        properties.setDistributedScheduleWorkerServerPort(environment.getProperty("dw.distributed.schedule.worker.server.port"));
        return properties;
    }

    @Bean(name = "DWScheduleDistributeWorkerConfigService")
    public DWScheduleDistributeWorkerConfigService dwScheduleDistributeWorkerConfigService(Environment environment) {
        List<DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties> workers = new ArrayList<>();
        // An unset property defaults to "", which gives no names and so an empty worker list. For
        // example, "a, b" gives "a" and "b" once each name is trimmed.
        for (String workName : StringUtils.commaDelimitedListToStringArray(environment.getProperty("dw.distributed.schedule.workers", ""))) {
            DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties worker =
                    new DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties();
            worker.setWorkName(workName.trim());
            workers.add(worker);
        }
        DWDistributedScheduleWorkersProperties workersProperties = new DWDistributedScheduleWorkersProperties();
        workersProperties.setWorker(workers);
        DWScheduleDistributeWorkerConfigService service = new DWScheduleDistributeWorkerConfigService();
        service.setWorkersProperties(workersProperties);
        return service;
    }

    @Bean
    public Properties quartzProperties() throws Exception {
        // loadAllProperties merges every quartz.properties found on the classpath.
        return PropertiesLoaderUtils.loadAllProperties("quartz.properties");
    }

    /**
     * Without leader election the scheduler starts at once; with it, it waits in standby for the election.
     */
    @Bean(name = "DWQuartz", destroyMethod = "shutdown")
    public DWQuartz dwQuartz(Properties quartzProperties, RedisTemplate<String, Object> redisTemplate) throws Exception {
        DWQuartz dwQuartz = new DWQuartz(quartzProperties);
        // The static instance and template are set before standby or startup, so static lookups
        // made during either call find them.
        DWQuartz.setInstance(dwQuartz);
        DWQuartz.redisTemplate = redisTemplate;
        if (DWQuartz.isLeaderElectionScheduleEnabled()) {
            dwQuartz.standby();
        } else {
            dwQuartz.startup();
        }
        return dwQuartz;
    }

    /**
     * Elects the leader at once and every cluster check-in interval. Depends on DWQuartz, so it stops before the scheduler shuts down.
     */
    @Bean(destroyMethod = "shutdownNow")
    public ScheduledExecutorService leaderElectionExecutor(DWQuartz dwQuartz, Properties quartzProperties) {
        // A single thread means two elections never run at once.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        if (DWQuartz.isLeaderElectionScheduleEnabled()) {
            // The default is 20000 ms. A value that is not a number throws NumberFormatException,
            // and bean creation fails.
            long interval = Long.parseLong(quartzProperties.getProperty("org.quartz.jobStore.clusterCheckinInterval", "20000"));
            // With a fixed delay, each run starts one interval after the previous run ends. The
            // first run has no delay.
            executor.scheduleWithFixedDelay(() -> {
                try {
                    DWQuartz.electLeader();
                } catch (Exception e) {
                    log.error("[leaderElectionSchedule] election failed: " + e.getMessage(), e);
                }
            }, 0, interval, TimeUnit.MILLISECONDS);
        }
        // The executor is returned even when leader election is off. In that case it stays idle,
        // and shutdownNow still has something to stop.
        return executor;
    }
}
