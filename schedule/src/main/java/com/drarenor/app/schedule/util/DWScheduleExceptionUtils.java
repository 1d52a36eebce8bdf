package com.drarenor.app.schedule.util;

import org.apache.commons.logging.Log;

/**
 * Logging of schedule exceptions.
 */
public class DWScheduleExceptionUtils {

    /**
     * Logs the exception at error level, the class tag before its message.
     */
    public static void log(Log log, String tag, Throwable e) {
        log.error(tag + " " + e.getMessage(), e);
    }
}
