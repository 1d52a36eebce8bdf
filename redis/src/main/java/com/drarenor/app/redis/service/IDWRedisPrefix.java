/*
 * Turns a key into a key name, and may fail with DWBusinessException.
 */
package com.drarenor.app.redis.service;

import com.drarenor.app.container.exceptions.DWBusinessException;

public interface IDWRedisPrefix {

	String getKeyName(String key) throws DWBusinessException;

}
