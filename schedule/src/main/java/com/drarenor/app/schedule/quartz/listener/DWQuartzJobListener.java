/*
 * A Quartz job listener whose only work is after a run. If the run ended with a
 * JobExecutionException, it logs that exception with the class tag through
 * DWScheduleExceptionUtils.
 */
package com.drarenor.app.schedule.quartz.listener;

import com.drarenor.app.schedule.util.DWScheduleExceptionUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

/**
 * Logs the exception of a job that failed.
 */
public class DWQuartzJobListener implements JobListener
{

	private static final String CLASS_TAG = "[DWSchedule.DWQuartzJobListener]";

	private static final Log log = LogFactory.getLog(DWQuartzJobListener.class);

	@Override
	public String getName()
	{
		// Quartz tells listeners apart by name, so this fixed name has to stay unique among the
		// listeners registered.
		return "DWQuartzJobListener";
	}

	/**
	 * Nothing is done before a run or when a trigger listener vetoes it.
	 */
	@Override
	public void jobToBeExecuted(JobExecutionContext context)
	{
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context)
	{
	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException)
	{
		// Quartz passes null after a run that threw nothing, so successful runs log nothing.
		if(jobException != null)
		{
			DWScheduleExceptionUtils.log(log, CLASS_TAG, jobException);
		}
	}
}
