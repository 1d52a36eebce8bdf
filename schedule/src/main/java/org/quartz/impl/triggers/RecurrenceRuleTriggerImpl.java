package org.quartz.impl.triggers;

import java.util.Date;
import java.util.TimeZone;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;
import org.quartz.Calendar;
import org.quartz.RecurrenceRuleScheduleBuilder;
import org.quartz.ScheduleBuilder;

/**
 * A trigger that fires at the occurrences of an RFC 5545 recurrence rule from its start time up to
 * its end time, in the time zone it was built in. It keeps only the rule's text, so the JDBC job
 * store can serialize it.
 */
public class RecurrenceRuleTriggerImpl extends AbstractTrigger<RecurrenceRuleTriggerImpl>
{

	private static final long serialVersionUID = 1L;

	/**
	 * After a misfire, wait for the next occurrence.
	 */
	public static final int MISFIRE_INSTRUCTION_DO_NOTHING = 2;

	private String recurrenceRule;

	private TimeZone timeZone = TimeZone.getDefault();

	private Date startTime;

	private Date endTime;

	private Date nextFireTime;

	private Date previousFireTime;

	public String getRecurrenceRule()
	{
		return recurrenceRule;
	}

	public void setRecurrenceRule(String recurrenceRule)
	{
		this.recurrenceRule = recurrenceRule;
	}

	private RecurrenceRule rule()
	{
		try
		{
			return new RecurrenceRule(recurrenceRule);
		}
		catch(InvalidRecurrenceRuleException e)
		{
			throw new IllegalArgumentException("Invalid recurrence rule: " + recurrenceRule, e);
		}
	}

	/**
	 * The first occurrence after afterTime (or after now when null) that is not past the end time.
	 */
	@Override
	public Date getFireTimeAfter(Date afterTime)
	{
		long after = afterTime == null ? System.currentTimeMillis() : afterTime.getTime();
		RecurrenceRuleIterator occurrences = rule().iterator(startTime.getTime(), timeZone);
		occurrences.fastForward(after);
		while(occurrences.hasNext())
		{
			long occurrence = occurrences.nextMillis();
			if(endTime != null && occurrence > endTime.getTime())
			{
				return null;
			}
			if(occurrence > after)
			{
				return new Date(occurrence);
			}
		}
		return null;
	}

	private Date getIncludedFireTimeAfter(Date afterTime, Calendar calendar)
	{
		Date fireTime = getFireTimeAfter(afterTime);
		while(fireTime != null && calendar != null && !calendar.isTimeIncluded(fireTime.getTime()))
		{
			fireTime = getFireTimeAfter(fireTime);
		}
		return fireTime;
	}

	/**
	 * The last occurrence, or null when the rule and the end time leave it open.
	 */
	@Override
	public Date getFinalFireTime()
	{
		RecurrenceRule rule = rule();
		if(endTime == null && rule.isInfinite())
		{
			return null;
		}
		Date finalFireTime = null;
		RecurrenceRuleIterator occurrences = rule.iterator(startTime.getTime(), timeZone);
		while(occurrences.hasNext())
		{
			long occurrence = occurrences.nextMillis();
			if(endTime != null && occurrence > endTime.getTime())
			{
				break;
			}
			finalFireTime = new Date(occurrence);
		}
		return finalFireTime;
	}

	@Override
	public Date computeFirstFireTime(Calendar calendar)
	{
		nextFireTime = getIncludedFireTimeAfter(new Date(startTime.getTime() - 1), calendar);
		return nextFireTime;
	}

	@Override
	public void triggered(Calendar calendar)
	{
		previousFireTime = nextFireTime;
		nextFireTime = getIncludedFireTimeAfter(nextFireTime, calendar);
	}

	/**
	 * MISFIRE_INSTRUCTION_DO_NOTHING waits for the next occurrence; the others fire once now.
	 */
	@Override
	public void updateAfterMisfire(Calendar calendar)
	{
		if(getMisfireInstruction() == MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY)
		{
			return;
		}
		if(getMisfireInstruction() == MISFIRE_INSTRUCTION_DO_NOTHING)
		{
			nextFireTime = getIncludedFireTimeAfter(new Date(), calendar);
		}
		else
		{
			nextFireTime = new Date();
		}
	}

	@Override
	public void updateWithNewCalendar(Calendar calendar, long misfireThreshold)
	{
		nextFireTime = getIncludedFireTimeAfter(previousFireTime != null ? previousFireTime : new Date(startTime.getTime() - 1), calendar);
	}

	@Override
	protected boolean validateMisfireInstruction(int misfireInstruction)
	{
		return misfireInstruction >= MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY && misfireInstruction <= MISFIRE_INSTRUCTION_DO_NOTHING;
	}

	@Override
	public boolean mayFireAgain()
	{
		return nextFireTime != null;
	}

	@Override
	public ScheduleBuilder<RecurrenceRuleTriggerImpl> getScheduleBuilder()
	{
		return RecurrenceRuleScheduleBuilder.recurrenceRuleSchedule(recurrenceRule);
	}

	@Override
	public Date getStartTime()
	{
		return startTime;
	}

	@Override
	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	@Override
	public Date getEndTime()
	{
		return endTime;
	}

	@Override
	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	@Override
	public Date getNextFireTime()
	{
		return nextFireTime;
	}

	@Override
	public void setNextFireTime(Date nextFireTime)
	{
		this.nextFireTime = nextFireTime;
	}

	@Override
	public Date getPreviousFireTime()
	{
		return previousFireTime;
	}

	@Override
	public void setPreviousFireTime(Date previousFireTime)
	{
		this.previousFireTime = previousFireTime;
	}
}
