/*
 * Gives a PipelineTask the DWRedisService command set on a pipelined connection. Each method turns
 * its names into bytes with the template's key serializer and its values with the template's value
 * serializer, then queues one or two raw commands. Methods return nothing because replies only
 * arrive when RedisTemplate.executePipelined ends the pipeline, one reply per queued command, in
 * call order.
 */
package com.drarenor.app.redis.service.impl;

import com.drarenor.app.redis.service.DWPipielineService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Queues the commands on a pipelined RedisConnection, serialized as the RedisTemplate serializes them.
 */
public class DWPipielineServiceImpl implements DWPipielineService {

    private RedisConnection connection;
    private final RedisSerializer<String> keySerializer;
    private final RedisSerializer<Object> valueSerializer;

    /**
     * The casts are unchecked and assume a String key serializer and an Object value serializer,
     * as DWRedisConfiguration sets; a mismatch only surfaces at the first serialize call.
     */
    @SuppressWarnings("unchecked")
    public DWPipielineServiceImpl(RedisConnection connection, RedisTemplate<String, Object> redisTemplate) {
        // The connection belongs to the running executePipelined callback, so this object is
        // usable only while that callback runs.
        this.connection = connection;
        this.keySerializer = (RedisSerializer<String>) redisTemplate.getKeySerializer();
        this.valueSerializer = (RedisSerializer<Object>) redisTemplate.getValueSerializer();
    }

    @Override
    public RedisConnection getOperator() {
        return connection;
    }

    @Override
    public void setOperator(RedisConnection connection) {
        this.connection = connection;
    }

    private byte[] key(String key) {
        return keySerializer.serialize(key);
    }

    /**
     * Serializes each name in the same order; an empty array gives an empty array.
     */
    private byte[][] keys(String... keys) {
        byte[][] rawKeys = new byte[keys.length][];
        for (int i = 0; i < keys.length; i++) {
            rawKeys[i] = key(keys[i]);
        }
        return rawKeys;
    }

    private byte[] value(Object value) {
        return valueSerializer.serialize(value);
    }

    @Override
    public void expire(String key, long timeout) {
        connection.expire(key(key), timeout);
    }

    @Override
    public void getExpire(String key) {
        // Queues TTL; its reply in the result list is the seconds left, -1 for a key with no
        // lifetime and -2 for a missing key.
        connection.ttl(key(key));
    }

    @Override
    public void hasKey(String key) {
        connection.exists(key(key));
    }

    @Override
    public void remove(String... keys) {
        connection.del(keys(keys));
    }

    @Override
    public void get(String key) {
        connection.get(key(key));
    }

    @Override
    public void set(String key, Object value) {
        connection.set(key(key), value(value));
    }

    @Override
    public void set(String key, Object value, long timeout) {
        // SETEX sets the value and the lifetime in one command, unlike the hash variants below,
        // which queue two.
        connection.setEx(key(key), timeout, value(value));
    }

    @Override
    public void getHashValue(String key, String field) {
        // Hash fields go through the key serializer, which matches the string hash-key serializer
        // the template is given in DWRedisConfiguration.
        connection.hGet(key(key), key(field));
    }

    @Override
    public void getHash(String key) {
        connection.hGetAll(key(key));
    }

    @Override
    public void setHash(String key, Map<String, Object> map) {
        Map<byte[], byte[]> rawMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            rawMap.put(key(entry.getKey()), value(entry.getValue()));
        }
        connection.hMSet(key(key), rawMap);
    }

    @Override
    public void setHash(String key, Map<String, Object> map, long timeout) {
        // Queues HMSET and then EXPIRE, so this call adds two replies to the result list; for
        // example, setHash with a timeout followed by get yields three replies.
        setHash(key, map);
        expire(key, timeout);
    }

    @Override
    public void setHashValue(String key, String field, Object value) {
        connection.hSet(key(key), key(field), value(value));
    }

    @Override
    public void setHashValue(String key, String field, Object value, long timeout) {
        setHashValue(key, field, value);
        expire(key, timeout);
    }

    @Override
    public void removeHashValue(String key, String... fields) {
        connection.hDel(key(key), keys(fields));
    }

    @Override
    public void hasHashKey(String key, String field) {
        connection.hExists(key(key), key(field));
    }

    @Override
    public void getHashSize(String key) {
        connection.hLen(key(key));
    }

    @Override
    public void incrBy(String key, long delta) {
        // Redis stores the counter as a plain integer, which the JSON value serializer later reads
        // back as a number.
        connection.incrBy(key(key), delta);
    }
}
