package com.drarenor.app.schedule.entity;

import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.Trigger;

/**
 * A job and the full set of its triggers, stored in place of the job's old triggers.
 */
public class UpdateBatchPojo {
    private final JobDetail jobDetail;
    private final Set<? extends Trigger> triggers;

    public UpdateBatchPojo(JobDetail jobDetail, Set<? extends Trigger> triggers) {
        this.jobDetail = jobDetail;
        this.triggers = triggers;
    }

    public JobDetail getJobDetail() {
        return jobDetail;
    }

    public Set<? extends Trigger> getTriggers() {
        return triggers;
    }
}
