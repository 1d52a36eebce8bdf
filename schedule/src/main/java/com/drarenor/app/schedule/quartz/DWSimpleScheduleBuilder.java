package com.drarenor.app.schedule.quartz;

import org.quartz.SimpleScheduleBuilder;

/**
 * A SimpleScheduleBuilder that DWQuartz can create.
 */
public class DWSimpleScheduleBuilder extends SimpleScheduleBuilder
{
}
