package com.drarenor.app.schedule.quartz;

import org.quartz.CalendarIntervalScheduleBuilder;

/**
 * A CalendarIntervalScheduleBuilder that DWQuartz can create.
 */
public class DWCalendarIntervalScheduleBuilder extends CalendarIntervalScheduleBuilder
{
}
