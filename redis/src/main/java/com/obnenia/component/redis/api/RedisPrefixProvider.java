/*
 * Supplies an IDWRedisPrefix for a given tenantSid string.
 */
package com.obnenia.component.redis.api;

import com.drarenor.app.redis.service.IDWRedisPrefix;

public interface RedisPrefixProvider {

    IDWRedisPrefix get(String tenantSid);

}
