package org.quartz.impl;

import com.drarenor.app.schedule.entity.UpdateBatchPojo;

import java.util.List;

import org.quartz.SchedulerException;
import org.quartz.core.QuartzScheduler;

/**
 * The scheduler that DWStdSchedulerFactory gives, with batch replacement of jobs' triggers.
 */
public class DWStdScheduler extends StdScheduler
{

	public DWStdScheduler(QuartzScheduler sched)
	{
		super(sched);
	}

	/**
	 * Deletes each job with all its old triggers, then stores the job with its new triggers.
	 */
	public void deleteBeforeStoreJobsAndTriggers(List<UpdateBatchPojo> updateBatchPojos, boolean replace) throws SchedulerException
	{
		for(UpdateBatchPojo pojo : updateBatchPojos)
		{
			deleteJob(pojo.getJobDetail().getKey());
			scheduleJob(pojo.getJobDetail(), pojo.getTriggers(), replace);
		}
	}
}
