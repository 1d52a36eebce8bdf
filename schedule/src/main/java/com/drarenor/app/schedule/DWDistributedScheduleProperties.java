package com.drarenor.app.schedule;

/**
 * Settings of a distributed schedule node.
 */
public class DWDistributedScheduleProperties {
    /**
     * The port written into a worker's claim value.
     */
    private String distributedScheduleWorkerServerPort;

    public String getDistributedScheduleWorkerServerPort() {
        return distributedScheduleWorkerServerPort;
    }

    public void setDistributedScheduleWorkerServerPort(String distributedScheduleWorkerServerPort) {
        this.distributedScheduleWorkerServerPort = distributedScheduleWorkerServerPort;
    }
}
