/*
 * Declares the key, string, hash and counter commands of DWRedisService again, but every one
 * returns void, so no reply is available from the call itself. A PipelineTask receives an
 * implementation of this interface, and its operator is a RedisConnection rather than a
 * RedisTemplate.
 */
package com.drarenor.app.redis.service;

import java.util.Map;

import org.springframework.data.redis.connection.RedisConnection;

public interface DWPipielineService extends BasicOperation<RedisConnection> {

    void expire(String key, long timeout);

    void getExpire(String key);

    void hasKey(String key);

    void remove(String... keys);

    void get(String key);

    void set(String key, Object value);

    void set(String key, Object value, long timeout);

    void getHashValue(String key, String field);

    void getHash(String key);

    void setHash(String key, Map<String, Object> map);

    void setHash(String key, Map<String, Object> map, long timeout);

    void setHashValue(String key, String field, Object value);

    void setHashValue(String key, String field, Object value, long timeout);

    void removeHashValue(String key, String... fields);

    void hasHashKey(String key, String field);

    void getHashSize(String key);

    void incrBy(String key, long delta);

}
