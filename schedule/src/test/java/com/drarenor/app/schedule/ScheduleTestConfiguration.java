/*
 * Supplies the DataSource, the Redis connection and the provider beans that the module
 * configurations need. Before the DataSource bean is returned, it runs the schema scripts on it.
 * The Redis prefix and request context beans both read the static currentTenant on each call, so a
 * test switches tenant by assigning that field.
 */
package com.drarenor.app.schedule;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.obnenia.component.redis.api.RedisPrefixProvider;
import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleThrowDWExceptionProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The caller's part for the tests: MariaDB and Redis on this machine, tenant column tenantsid, and
 * the current tenant in {@link #currentTenant}. Listed before both module configurations, so that
 * the tables exist before the scheduler starts.
 */
@Configuration
public class ScheduleTestConfiguration {

    /**
     * The provider returns this tag, and the services' SQL holds it where the tenant condition
     * goes.
     */
    public static final String TENANT_TAG = "${tenantsid}";

    /**
     * Mutable and read on each call, so a test that sets it to another value changes the tenant
     * for later Redis keys and requests.
     */
    public static String currentTenant = "t1";

    /**
     * Creates the schedule tables, and Quartz's when they are missing.
     */
    @Bean
    public DataSource dataSource() throws Exception {
        // DriverManagerDataSource keeps no pool, so every getConnection opens a new connection.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:mariadb://localhost:3306/test", "root", "");
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("schedule-schema.sql"));
        try (Connection connection = dataSource.getConnection();
             ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "QRTZ_LOCKS", null)) {
            // Quartz's script is added only when QRTZ_LOCKS is missing. schedule-schema.sql runs
            // on every start.
            if (!tables.next()) {
                populator.addScript(new ClassPathResource("org/quartz/impl/jdbcjobstore/tables_mysql_innodb.sql"));
            }
        }
        // "#" is added to the comment prefixes so that the MySQL-style comment lines in the Quartz
        // script are skipped.
        populator.setCommentPrefixes("--", "#");
        // The scripts run in the order they were added: the schedule schema first, then Quartz's.
        populator.execute(dataSource);
        return dataSource;
    }

    @Bean
    public LettuceConnectionFactory redisConnectionFactory() {
        return new LettuceConnectionFactory("localhost", 6379);
    }

    @Bean
    public RedisPrefixProvider redisPrefixProvider() {
        // The tenantSid argument is ignored, and currentTenant is used instead. With tenant t1,
        // key "k" becomes "t1:k".
        return tenantSid -> key -> currentTenant + ":" + key;
    }

    @Bean
    public ScheduleConfigProvider scheduleConfigProvider() {
        ScheduleConfigProvider provider = mock(ScheduleConfigProvider.class);
        when(provider.getTenantTagByColumnName()).thenReturn(TENANT_TAG);
        when(provider.getTenantColumnName()).thenReturn("tenantsid");
        // Only the argument "30" is stubbed, and it returns 45. Any other default returns
        // Mockito's 0.
        when(provider.getDistributedScheduleWorkerTimeout("30")).thenReturn(45L);
        return provider;
    }

    @Bean
    public ScheduleRequestContextProvider scheduleRequestContextProvider() {
        ScheduleRequestContextProvider provider = mock(ScheduleRequestContextProvider.class);
        // thenAnswer runs the lambda on each call, so changes to currentTenant are seen. A
        // thenReturn would keep returning "t1".
        when(provider.getTenantId()).thenAnswer(invocation -> currentTenant);
        return provider;
    }

    @Bean
    public ScheduleThrowDWExceptionProvider scheduleThrowDWExceptionProvider() {
        // Every error code comes back as a DWBusinessException. For example, code "E1" with args
        // [x] gives the message "E1 [x]".
        return (code, args) -> {
            throw new DWBusinessException(code + " " + Arrays.toString(args));
        };
    }
}
