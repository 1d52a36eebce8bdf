/*
 * Keeps the tenant context in a ThreadLocal map: setProfile stores the caller's map for the
 * current thread, and getTenantId reads its "tenantsid" entry. The clone and restore methods carry
 * nothing, so a thread only has a tenant after setProfile runs on it.
 */
package com.drarenor.app.example;

import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The caller's request context: a profile per thread, whose "tenantsid" entry is the current tenant.
 * This example has no request body, token or service chain.
 */
public class ThreadProfileRequestContextProvider implements ScheduleRequestContextProvider {
    /**
     * Each thread starts with its own empty map, so getProfile never returns null, but getTenantId
     * returns null until a profile holding "tenantsid" is set.
     */
    private final ThreadLocal<Map<String, Object>> profile = ThreadLocal.withInitial(HashMap::new);

    @Override
    public void setProfile(Map<String, Object> mapModel) {
        profile.set(mapModel);
    }

    @Override
    public Map<String, Object> getProfile() {
        return profile.get();
    }

    @Override
    public String getTenantId() {
        // If the "tenantsid" value is not a String, this cast throws ClassCastException.
        return (String) profile.get().get("tenantsid");
    }

    @Override
    public void pushDuration(long startTime) {
    }

    @Override
    public ByteArrayOutputStream cloneRequestContextAsByteArrayOutputStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public Map<String, Object> getRequestContextNonSerializableData() {
        return new HashMap<>();
    }

    @Override
    public void restoreRequestContext(ByteArrayOutputStream byteArrayOutputStream, Map<String, Object> cacheMap) {
    }

    @Override
    public String getRequestBody() {
        return null;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public void removeServiceChainContext() {
    }

    @Override
    public void setServiceChainContextNull() {
    }

    @Override
    public void addInnerToken(Map<String, String> schedules, Map<String, Object> profile) {
    }
}
