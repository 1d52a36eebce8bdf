/*
 * Creates Quartz schedulers from the given properties in the usual way, but returns them as
 * DWStdScheduler, so that callers can use its batch trigger replacement.
 */
package org.quartz.impl;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;

/**
 * A StdSchedulerFactory whose schedulers are DWStdSchedulers.
 */
public class DWStdSchedulerFactory extends StdSchedulerFactory
{

	public DWStdSchedulerFactory(Properties props) throws SchedulerException
	{
		super(props);
	}

	@Override
	protected Scheduler instantiate(QuartzSchedulerResources rsrcs, QuartzScheduler qs)
	{
		// StdSchedulerFactory calls this to wrap the QuartzScheduler it has built. Every scheduler
		// from this factory is therefore a DWStdScheduler and can be cast to one.
		return new DWStdScheduler(qs);
	}
}
