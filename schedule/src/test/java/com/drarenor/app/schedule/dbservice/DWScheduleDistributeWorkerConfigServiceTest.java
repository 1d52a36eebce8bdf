/*
 * Builds one application context by hand so two worker names and a server port can be set as the
 * highest-priority properties. The context and its Redis template are static and shared across
 * tests that run in a fixed order. The first test claims workers through Redis keys, and the
 * second relies on those claims when it checks what closing the context leaves behind. Each test
 * is preceded by a check on a service that was never used.
 */
package com.drarenor.app.schedule.dbservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.redis.DWRedisConfiguration;
import com.drarenor.app.schedule.DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties;
import com.drarenor.app.schedule.DWScheduleConfiguration;
import com.drarenor.app.schedule.ScheduleTestConfiguration;
import com.drarenor.app.schedule.quartz.DWQuartz;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The module's whole life in one context: the scheduler starts, a request claims the workers, and
 * closing the context shuts the scheduler down and lets this node's worker key lapse.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DWScheduleDistributeWorkerConfigServiceTest {

    private static AnnotationConfigApplicationContext context;

    private static RedisTemplate<String, Object> redis;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("dw.distributed.schedule.workers", "w1,w2");
        settings.put("dw.distributed.schedule.worker.server.port", "8085");
        context = new AnnotationConfigApplicationContext();
        // addFirst puts these settings ahead of every other property source, so they win over any
        // file-based values.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("settings", settings));
        context.register(ScheduleTestConfiguration.class, DWRedisConfiguration.class, DWScheduleConfiguration.class);
        context.refresh();
        redis = context.getBean(RedisTemplate.class);
        // Keys left by earlier runs would make w1 look taken; clearing them lets the first claim
        // get w1.
        redis.delete(redis.keys("DWQuartz::worker::*"));
        // Binds a mock servlet request to the test thread, so code that reads the current request
        // finds one.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
    }

    @AfterAll
    static void stop() {
        // Also runs when the second test fails before its own close; closing an already closed
        // context has no further effect.
        context.close();
    }

    @BeforeEach
    void noEmptyConfigWithoutWorkers() {
        // A service made with new rather than taken from getInstance is expected to return a
        // config without a worker name.
        assertNull(((DWDistributedScheduleWorkerProperties) new DWScheduleDistributeWorkerConfigService().getWorkerConfig()).getWorkName());
    }

    @Test
    @Order(1)
    void eachCallClaimsOneFreeWorker() {
        DWScheduleDistributeWorkerConfigService service = DWScheduleDistributeWorkerConfigService.getInstance();
        assertEquals("w1", ((DWDistributedScheduleWorkerProperties) service.getWorkerConfig()).getWorkName());
        assertEquals("w1::127.0.0.1:8085", redis.opsForValue().get("DWQuartz::worker::w1"));
        // Redis getExpire reports seconds; a value just over 40 allows for a few seconds between
        // the claim and this read of a 45-second expiry.
        long lifetime = redis.getExpire("DWQuartz::worker::w1");
        assertTrue(lifetime > 40 && lifetime <= 45);
        assertEquals("w2", ((DWDistributedScheduleWorkerProperties) service.getWorkerConfig()).getWorkName());
        // Both configured workers are now claimed, so a third call gets a config with no name.
        assertNull(((DWDistributedScheduleWorkerProperties) service.getWorkerConfig()).getWorkName());
        // Exactly two keys exist: no key is written for the failed third claim.
        assertEquals(2, redis.keys("DWQuartz::worker::*").size());
    }

    @Test
    @Order(2)
    void closingTheContextShutsTheSchedulerDownAndLetsTheWorkerKeyLapse() throws Exception {
        Scheduler scheduler = SchedulerRepository.getInstance().lookup("DWScheduleTest");
        assertTrue(scheduler.isStarted());
        assertEquals("DWScheduleTest", DWQuartz.getSchedulerName());
        // With leader election off, nothing brings the scheduler back out of standby, so the
        // standby assertion holds.
        DWQuartz.getInstance().standby();
        assertTrue(scheduler.isInStandbyMode());
        assertFalse(DWQuartz.isLeaderElectionScheduleEnabled());

        context.close();
        assertTrue(scheduler.isShutdown());
        // The context's Redis beans are gone after close, so a fresh connection to the same local
        // server is opened.
        LettuceConnectionFactory redisAfterClose = new LettuceConnectionFactory("localhost", 6379);
        redisAfterClose.afterPropertiesSet();
        long lifetime = redisAfterClose.getConnection().ttl(DistributedScheduleUtils.getWorkerId().getBytes());
        // Redis TTL is -2 for a missing key and -1 for no expiry, so 0 or 1 means closing
        // shortened the key's lifetime to about a second rather than deleting it.
        assertTrue(lifetime >= 0 && lifetime <= 1);
        redisAfterClose.destroy();
    }
}
