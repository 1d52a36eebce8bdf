/*
 * Runs DWRedisConfiguration against a Redis server on localhost:6379, with a caller configuration
 * that supplies the connection factory and a prefix rule. Every test uses keys starting with
 * "dwtest:", and clean deletes those keys before each test, so key counts and counters start from
 * nothing. The tests check plain values, hashes, counters and key listing, pipeline reply order,
 * prefix resolution and its failure, and the deprecated adapter's conversion of wrapper results.
 */
package com.drarenor.app.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.app.redis.service.IDWRedisService;
import com.obnenia.component.redis.api.RedisPrefixProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig({DWRedisConfiguration.class, DWRedisServiceTest.CallerConfiguration.class})
class DWRedisServiceTest {

    @Configuration
    static class CallerConfiguration {
        @Bean
        LettuceConnectionFactory redisConnectionFactory() {
            return new LettuceConnectionFactory("localhost", 6379);
        }

        @Bean
        RedisPrefixProvider redisPrefixProvider() {
            // Puts "tenant1:" before every key, ignoring tenantSid, and throws for keys starting
            // with "forbidden", so the failure path of getPrefixKey can be checked.
            return tenantSid -> key -> {
                if (key.startsWith("forbidden")) {
                    throw new DWBusinessException("no prefix for " + key);
                }
                return "tenant1:" + key;
            };
        }
    }

    @Autowired
    private DWRedisService redisService;

    @Autowired
    private IDWRedisService deprecatedRedisService;

    @BeforeEach
    void clean() {
        // Lists the test keys by pattern and deletes them all in one call.
        redisService.remove(redisService.keys("dwtest:*").toArray(new String[0]));
    }

    @Test
    void valuesHashesCountersAndKeys() {
        assertTrue(redisService.set("dwtest:value", "hello", 100));
        assertEquals("hello", redisService.get("dwtest:value"));
        long expire = redisService.getExpire("dwtest:value");
        // The lower bound allows up to ten seconds to pass between set and getExpire.
        assertTrue(expire > 90 && expire <= 100);

        Map<String, Object> hash = new HashMap<>();
        hash.put("a", "1");
        hash.put("b", 2);
        redisService.setHash("dwtest:hash", hash);
        redisService.setHashValue("dwtest:hash", "c", "3", 100);
        // Integer 2 comes back, not the text "2", because the JSON value serializer keeps the
        // number's type.
        assertEquals(2, redisService.getHashValue("dwtest:hash", "b"));
        // The three fields are a and b from setHash and c from setHashValue.
        assertEquals(3L, redisService.getHashSize("dwtest:hash"));
        redisService.removeHashValue("dwtest:hash", "a");
        assertFalse(redisService.hasHashKey("dwtest:hash", "a"));
        assertTrue(redisService.hasHashKey("dwtest:hash", "c"));
        assertEquals(2, redisService.getHash("dwtest:hash").size());

        assertEquals(5L, redisService.incrBy("dwtest:counter", 5));
        assertEquals(8L, redisService.incrBy("dwtest:counter", 3));
        // INCRBY wrote the counter as a plain number, and the JSON serializer reads it back as
        // Integer 8.
        assertEquals(8, redisService.get("dwtest:counter"));

        // The three keys are dwtest:value, dwtest:hash and dwtest:counter.
        assertEquals(3, redisService.keys("dwtest:*").size());
        redisService.remove("dwtest:value", "dwtest:counter");
        assertEquals(Collections.singleton("dwtest:hash"), redisService.keys("dwtest:*"));
    }

    @Test
    void pipelineReturnsRepliesInOrder() {
        List<Object> replies = redisService.executePipelined(pipeline -> {
            pipeline.set("dwtest:piped", "v1");
            pipeline.get("dwtest:piped");
            pipeline.setHashValue("dwtest:pipedHash", "f", "v2");
            pipeline.getHashValue("dwtest:pipedHash", "f");
        });
        // One reply per queued command, in order: true from SET, "v1" from GET, true from HSET of
        // a new field, and "v2" from HGET.
        assertEquals(Arrays.asList(true, "v1", true, "v2"), replies);
    }

    @Test
    void prefixKeysFollowTheCallersRule() throws Exception {
        assertEquals("tenant1:a", redisService.getPrefixKey("a"));
        assertEquals("tenant1:t:a", redisService.getPrefixKey("t", "a"));
        // The provider's DWBusinessException reaches the caller unchanged.
        assertThrows(DWBusinessException.class, () -> redisService.getPrefixKey("forbidden"));
    }

    @Test
    void deprecatedServiceAnswersWithPrimitives() {
        assertTrue(deprecatedRedisService.set("dwtest:old", "x"));
        assertTrue(deprecatedRedisService.hasKey("dwtest:old"));
        // A key set without a lifetime reports -1, which the adapter returns as is.
        assertEquals(-1L, deprecatedRedisService.getExpire("dwtest:old"));
        assertFalse(deprecatedRedisService.expire("dwtest:missing", 10));
        assertEquals(0L, deprecatedRedisService.getHashSize("dwtest:missing"));
        assertEquals(4L, deprecatedRedisService.incrBy("dwtest:oldCounter", 4));
        assertTrue(deprecatedRedisService.setHashValue("dwtest:oldHash", "f", "v"));
        // Removing the hash's only field makes Redis delete the hash, so getHash then gives an
        // empty map.
        deprecatedRedisService.removeHashValue("dwtest:oldHash", (Object) "f");
        assertTrue(deprecatedRedisService.getHash("dwtest:oldHash").isEmpty());
        assertNull(deprecatedRedisService.get("dwtest:missing"));
    }
}
