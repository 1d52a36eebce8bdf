/*
 * Answers the deprecated primitive-typed API by calling DWRedisService and converting its wrapper
 * results with isTrue and orZero. Calls that return objects or sets pass through unchanged, so get
 * on a missing key still gives null. getHash copies the entries into a new Object-keyed map.
 */
package com.drarenor.app.redis.service.impl;

import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.app.redis.service.IDWRedisService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The deprecated API as a thin adapter on DWRedisService: null wrappers become false or 0.
 */
@Deprecated
public class IDWRedisServiceImpl implements IDWRedisService {

    private final DWRedisService dwRedisService;

    public IDWRedisServiceImpl(DWRedisService dwRedisService) {
        this.dwRedisService = dwRedisService;
    }

    private static boolean isTrue(Boolean result) {
        // Null and FALSE both give false; for example, expire on a missing key gives false.
        return Boolean.TRUE.equals(result);
    }

    private static long orZero(Long result) {
        // Null gives 0, and a real 0, such as the size of a missing hash, also gives 0, so the two
        // read the same.
        return result == null ? 0 : result;
    }

    @Override
    public boolean expire(String key, long timeout) {
        return isTrue(dwRedisService.expire(key, timeout));
    }

    @Override
    public long getExpire(String key) {
        // A key without a lifetime still gives -1 and a missing key -2; only a null reply becomes
        // 0.
        return orZero(dwRedisService.getExpire(key));
    }

    @Override
    public boolean hasKey(String key) {
        return isTrue(dwRedisService.hasKey(key));
    }

    @Override
    public void remove(String... keys) {
        dwRedisService.remove(keys);
    }

    @Override
    public Object get(String key) {
        return dwRedisService.get(key);
    }

    @Override
    public boolean set(String key, Object value) {
        return isTrue(dwRedisService.set(key, value));
    }

    @Override
    public boolean set(String key, Object value, long timeout) {
        return isTrue(dwRedisService.set(key, value, timeout));
    }

    @Override
    public Object getHashValue(String key, String field) {
        return dwRedisService.getHashValue(key, field);
    }

    @Override
    public Map<Object, Object> getHash(String key) {
        // A new HashMap with Object keys, filled from the String-keyed result, because this older
        // signature returns Map<Object, Object>.
        return new HashMap<>(dwRedisService.getHash(key));
    }

    @Override
    public boolean setHash(String key, Map<String, Object> values) {
        return isTrue(dwRedisService.setHash(key, values));
    }

    @Override
    public boolean setHash(String key, Map<String, Object> values, long timeout) {
        return isTrue(dwRedisService.setHash(key, values, timeout));
    }

    @Override
    public boolean setHashValue(String key, String field, Object value) {
        return isTrue(dwRedisService.setHashValue(key, field, value));
    }

    @Override
    public boolean setHashValue(String key, String field, Object value, long timeout) {
        return isTrue(dwRedisService.setHashValue(key, field, value, timeout));
    }

    @Override
    public void removeHashValue(String key, Object... fields) {
        // The fields arrive as Object..., which DWRedisService.removeHashValue(String...) cannot
        // take, so this call goes straight to the template's hash operations.
        dwRedisService.getOperator().opsForHash().delete(key, fields);
    }

    @Override
    public boolean hasHashKey(String key, String field) {
        return isTrue(dwRedisService.hasHashKey(key, field));
    }

    @Override
    public long getHashSize(String key) {
        return orZero(dwRedisService.getHashSize(key));
    }

    @Override
    public Set<String> keys(String key) {
        return dwRedisService.keys(key);
    }

    @Override
    public long incrBy(String key, long delta) {
        return orZero(dwRedisService.incrBy(key, delta));
    }
}
