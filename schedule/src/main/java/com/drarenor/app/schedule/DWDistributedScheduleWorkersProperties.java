/*
 * Holds the configured worker names. DWScheduleConfiguration fills this object from a
 * comma-separated setting and hands it to the worker config service.
 */
package com.drarenor.app.schedule;

import java.util.List;

/**
 * The configured distributed workers.
 */
public class DWDistributedScheduleWorkersProperties {
    private List<DWDistributedScheduleWorkerProperties> worker;

    public List<DWDistributedScheduleWorkerProperties> getWorker() {
        return worker;
    }

    public void setWorker(List<DWDistributedScheduleWorkerProperties> worker) {
        this.worker = worker;
    }

    /**
     * Describes one worker, known only by its name.
     */
    public static class DWDistributedScheduleWorkerProperties {
        private String workName;

        public String getWorkName() {
            return workName;
        }

        public void setWorkName(String workName) {
            this.workName = workName;
        }
    }
}
