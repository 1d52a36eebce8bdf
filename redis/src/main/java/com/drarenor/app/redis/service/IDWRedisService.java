/*
 * Offers the same operations as DWRedisService, minus pipelining and prefixed keys. Its results
 * are primitive boolean and long, which, unlike boxed values, can never be null.
 */
package com.drarenor.app.redis.service;

import java.util.Map;
import java.util.Set;

/**
 * @Deprecated 程序提供精簡之redisTemplate API
 * 請使用 {@link DWRedisService} 或 {@link org.springframework.data.redis.core.RedisTemplate} 處理
 */
@Deprecated
public interface IDWRedisService {
	
	boolean expire(final String key, final long timeout);
    
	long getExpire(final String key);
    
	boolean hasKey(final String key);
    
	void remove(final String... keys);
    
	Object get(final String key);
	
	boolean set(final String key, final Object value);
	
	boolean set(final String key, final Object value, final long timeout);
	
	Object getHashValue(final String key, final String field);

	/**
	 * Returns Map<Object, Object> rather than the Map<String, Object> of DWRedisService, so
	 * callers must cast field names to use them as strings.
	 */
	Map<Object, Object> getHash(final String key);
    
	boolean setHash(final String key, final Map<String,Object> values);
    
	boolean setHash(final String key,final Map<String,Object> values,final long timeout);
    
	boolean setHashValue(final String key, final String field, final Object value);
    
	boolean setHashValue(final String key,final String field, final Object value, final long timeout);
    
	/**
	 * Fields are Object varargs here, whereas DWRedisService takes String varargs.
	 */
	void removeHashValue(final String key, final Object ... fields);
    
	boolean hasHashKey(final String key, final String field);
    
	long getHashSize(final String key);
    
	Set<String> keys(final String key);
    
	long incrBy(final String key, long delta);
}
