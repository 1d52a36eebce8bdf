package org.quartz;

import org.quartz.impl.triggers.RecurrenceRuleTriggerImpl;
import org.quartz.spi.MutableTrigger;

/**
 * Builds triggers that fire at the occurrences of an RFC 5545 recurrence rule (RRULE), counted from
 * the trigger's start time up to its end time.
 */
public class RecurrenceRuleScheduleBuilder extends ScheduleBuilder<RecurrenceRuleTriggerImpl>
{

	private final String recurrenceRule;

	protected RecurrenceRuleScheduleBuilder(String recurrenceRule)
	{
		this.recurrenceRule = recurrenceRule;
	}

	/**
	 * @param recurrenceRule an RRULE value, e.g. FREQ=DAILY;BYHOUR=9;BYMINUTE=30
	 */
	public static RecurrenceRuleScheduleBuilder recurrenceRuleSchedule(String recurrenceRule)
	{
		return new RecurrenceRuleScheduleBuilder(recurrenceRule);
	}

	@Override
	protected MutableTrigger build()
	{
		RecurrenceRuleTriggerImpl trigger = new RecurrenceRuleTriggerImpl();
		trigger.setRecurrenceRule(recurrenceRule);
		return trigger;
	}
}
