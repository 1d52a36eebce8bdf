/*
 * Implements DWRedisService by delegating each call to the RedisTemplate's value, hash and key
 * operations, and runs pipelines by handing a DWPipielineServiceImpl to the caller's task. Key
 * prefixes come from the caller's RedisPrefixProvider; the two-argument getPrefixKey first joins
 * type and name with ":". setOperator must run before any other call, since every method reads the
 * template field.
 */
package com.drarenor.app.redis.service.impl;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redis.PipelineTask;
import com.drarenor.app.redis.service.DWRedisService;
import com.obnenia.component.redis.api.RedisPrefixProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * DWRedisService over a RedisTemplate; lifetimes are in seconds.
 */
public class DWRedisServiceImpl implements DWRedisService {

    /**
     * Set by setOperator and null until then; each operation reads it at call time.
     */
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * The caller's prefix rule; this module has no tenant of its own, so the rule resolves the current one.
     */
    @Autowired
    private RedisPrefixProvider redisPrefixProvider;

    @Override
    public RedisTemplate<String, Object> getOperator() {
        return redisTemplate;
    }

    @Override
    public void setOperator(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    private HashOperations<String, String, Object> hashOperations() {
        return redisTemplate.opsForHash();
    }

    @Override
    public List<Object> executePipelined(PipelineTask pipeLineTask) {
        // The callback returns null because executePipelined rejects a non-null result. The
        // replies are collected from the connection and deserialized with the template's
        // serializers, one per queued command, in order.
        return redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
            pipeLineTask.execute(new DWPipielineServiceImpl(connection, redisTemplate));
            return null;
        });
    }

    @Override
    public Set<String> keys(String key) {
        return redisTemplate.keys(key);
    }

    @Override
    public Boolean expire(String key, long timeout) {
        // Returns Redis's answer, which is false when the key does not exist, so no lifetime is
        // added to a missing key.
        return redisTemplate.expire(key, timeout, TimeUnit.SECONDS);
    }

    @Override
    public Long getExpire(String key) {
        // Seconds left: -1 when the key has no lifetime and -2 when it is missing.
        return redisTemplate.getExpire(key);
    }

    @Override
    public Boolean hasKey(String key) {
        return redisTemplate.hasKey(key);
    }

    @Override
    public void remove(String... keys) {
        // All keys are removed in one delete call.
        redisTemplate.delete(Arrays.asList(keys));
    }

    @Override
    public Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    @Override
    public Boolean set(String key, Object value) {
        redisTemplate.opsForValue().set(key, value);
        // The set call gives no reply to pass on, so the result is always true; a failure throws
        // instead.
        return true;
    }

    @Override
    public Boolean set(String key, Object value, long timeout) {
        redisTemplate.opsForValue().set(key, value, timeout, TimeUnit.SECONDS);
        return true;
    }

    @Override
    public Object getHashValue(String key, String field) {
        return hashOperations().get(key, field);
    }

    @Override
    public Map<String, Object> getHash(String key) {
        return hashOperations().entries(key);
    }

    @Override
    public Boolean setHash(String key, Map<String, Object> map) {
        hashOperations().putAll(key, map);
        return true;
    }

    @Override
    public Boolean setHash(String key, Map<String, Object> map, long timeout) {
        setHash(key, map);
        // Two separate commands; the result is the reply of the expire step, not of the write.
        return expire(key, timeout);
    }

    @Override
    public Boolean setHashValue(String key, String field, Object value) {
        hashOperations().put(key, field, value);
        return true;
    }

    @Override
    public Boolean setHashValue(String key, String field, Object value, long timeout) {
        setHashValue(key, field, value);
        return expire(key, timeout);
    }

    @Override
    public void removeHashValue(String key, String... fields) {
        // The cast passes the fields array itself as the varargs, so each field becomes its own
        // hash key.
        hashOperations().delete(key, (Object[]) fields);
    }

    @Override
    public Boolean hasHashKey(String key, String field) {
        return hashOperations().hasKey(key, field);
    }

    @Override
    public Long getHashSize(String key) {
        return hashOperations().size(key);
    }

    @Override
    public Long incrBy(String key, long delta) {
        return redisTemplate.opsForValue().increment(key, delta);
    }

    @Override
    public String getPrefixKey(String name) throws DWBusinessException {
        // The tenant argument is null and the caller's provider decides the prefix; any
        // DWBusinessException it throws passes through to the caller.
        return redisPrefixProvider.get(null).getKeyName(name);
    }

    @Override
    public String getPrefixKey(String type, String name) throws DWBusinessException {
        // For example, type "t" and name "a" become "t:a" before prefixing, so the test's provider
        // returns "tenant1:t:a".
        return getPrefixKey(type + ":" + name);
    }
}
