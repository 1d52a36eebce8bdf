/*
 * Builds a RedisTemplate on the caller's connection factory, wraps it in DWRedisServiceImpl, and
 * wraps that in the deprecated IDWRedisServiceImpl. Both services therefore share one template and
 * one connection factory.
 */
package com.drarenor.app.redis;

import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.app.redis.service.IDWRedisService;
import com.drarenor.app.redis.service.impl.DWRedisServiceImpl;
import com.drarenor.app.redis.service.impl.IDWRedisServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * The redis module's beans, on the caller's RedisConnectionFactory and RedisPrefixProvider.
 */
@Configuration
public class DWRedisConfiguration {

    /**
     * String keys and hash keys; values as JSON, so that a counter from incrBy reads back through get.
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        redisTemplate.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        redisTemplate.setHashValueSerializer(new GenericJackson2JsonRedisSerializer());
        return redisTemplate;
    }

    /**
     * The service is created with new, but Spring still applies field injection to a bean returned
     * here. That fills its RedisPrefixProvider from the caller's context; without such a bean the
     * context does not start.
     */
    @Bean(name = "DWRedisService")
    public DWRedisService dwRedisService(RedisTemplate<String, Object> redisTemplate) {
        DWRedisServiceImpl dwRedisService = new DWRedisServiceImpl();
        dwRedisService.setOperator(redisTemplate);
        return dwRedisService;
    }

    @Bean(name = "IDWRedisService")
    public IDWRedisService idwRedisService(DWRedisService dwRedisService) {
        return new IDWRedisServiceImpl(dwRedisService);
    }
}
