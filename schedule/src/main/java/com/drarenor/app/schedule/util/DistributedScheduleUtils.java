package com.drarenor.app.schedule.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The distributed workers that this node has claimed: Redis key to claim value.
 */
public class DistributedScheduleUtils {

    public static Map<String, String> onlineWorkers = new ConcurrentHashMap<>();

    public static boolean isWorker() {
        return !onlineWorkers.isEmpty();
    }

    /**
     * The Redis key of this node's claim.
     */
    public static String getWorkerId() {
        return onlineWorkers.keySet().iterator().next();
    }
}
