package com.obnenia.component.schedule.api;

/**
 * 需要Schedule的配置时，需要实现此接口；<br>
 * 实现的bean以scheduleConfigProvider为名注册。
 */
public interface ScheduleConfigProvider {

    /**
     * The tag that the schedule services' SQL holds where the tenant condition goes.
     *
     * @return 租户标记
     */
    String getTenantTagByColumnName();

    /**
     * @return 租户栏位名称
     */
    String getTenantColumnName();

    /**
     * Lifetime in seconds of a distributed worker's claim in Redis.
     *
     * @param defaultSeconds the value to use when nothing is configured
     * @return 秒数
     */
    long getDistributedScheduleWorkerTimeout(String defaultSeconds);
}
