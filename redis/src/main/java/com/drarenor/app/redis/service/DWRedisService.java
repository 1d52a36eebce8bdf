/*
 * Key, string, hash and counter operations over a RedisTemplate<String, Object> operator, plus a
 * pipelined entry point and prefixed key names. The Boolean and Long results are boxed, so a
 * caller must allow for null before unboxing them.
 */
package com.drarenor.app.redis.service;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redis.PipelineTask;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.redis.core.RedisTemplate;

public interface DWRedisService extends BasicOperation<RedisTemplate<String, Object>> {
	/**
	 * The task is given a DWPipielineService whose calls all return void, so this List is the only
	 * path the signature offers for their replies.
	 */
	List<Object> executePipelined(PipelineTask pipeLineTask);

	Set<String> keys(String key);
	
	Boolean expire(String key, long timeout);

	Long getExpire(String key);

	Boolean hasKey(String key);

	void remove(String... keys);

	Object get(String key);

	Boolean set(String key, Object value);

	Boolean set(String key, Object value, long timeout);

	Object getHashValue(String key, String field);

	Map<String, Object> getHash(String key);

	Boolean setHash(String key, Map<String, Object> map);

	Boolean setHash(String key, Map<String, Object> map, long timeout);

	Boolean setHashValue(String key, String field, Object value);

	Boolean setHashValue(String key, String field, Object value, long timeout);

	void removeHashValue(String key, String... fields);

	Boolean hasHashKey(String key, String field);

	Long getHashSize(String key);

	Long incrBy(String key, long delta);
	
	String getPrefixKey(String name) throws DWBusinessException;
	
	String getPrefixKey(String type, String name) throws DWBusinessException;
}
