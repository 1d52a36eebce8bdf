/*
 * Wraps one process-wide Quartz scheduler, kept in static fields and built from the Properties
 * given to the Spring-managed instance's constructor. startup and standby both create the
 * scheduler through the custom factory and register the job listener on it: startup runs it once,
 * and standby leaves it paused. The job, trigger and data methods all delegate to that scheduler,
 * so one of those two must have run first. The static builders turn cron, calendar-interval,
 * simple-repeat and recurrence-rule settings into Quartz triggers. electLeader locks a row in the
 * LOCKS table, judges the current leader by the age of its heartbeat, and starts the scheduler on
 * the instance that wins.
 */
package com.drarenor.app.schedule.quartz;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.entity.UpdateBatchPojo;
import com.drarenor.app.schedule.quartz.listener.DWQuartzJobListener;
import com.drarenor.app.schedule.util.DWScheduleExceptionUtils;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.RecurrenceRuleScheduleBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.DWStdScheduler;
import org.quartz.impl.DWStdSchedulerFactory;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.utils.DBConnectionManager;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 
 * 調用 quartz 相關 API
 *
 */
public class DWQuartz
{

	private static final String CLASS_TAG = "[DWSchedule.DWQuartz]";

	private static final Log log = LogFactory.getLog(DWQuartz.class);

	/**
	 * Stays null until startup or standby runs. Every delegating method dereferences it without a
	 * check, so calling one earlier throws NullPointerException.
	 */
	private static DWStdScheduler scheduler;

	/**
	 * Filled lazily from the Spring bean named "DWQuartz" or through setInstance. electLeader
	 * calls startup on it, so it must be set before an election can start the scheduler.
	 */
	private static DWQuartz instance = null;

	/**
	 * Set from the scheduler after startup or standby. electLeader writes it as the leader row's
	 * LOCK_NAME and as INSTANCE_NAME in SCHEDULER_STATE, so it must be set before electing.
	 */
	private static String instanceId = null;

	public static RedisTemplate redisTemplate = null;

	public static DWQuartz getInstance()
	{
		// When the context has no such bean this returns null and tries the lookup again on the
		// next call.
		if(instance == null)
		{
			if(SpringContextUtils.containsBean("DWQuartz"))
			{
				instance = SpringContextUtils.getBean("DWQuartz");
			}
		}
		return instance;
	}

	public static void setInstance(DWQuartz instance)
	{
		DWQuartz.instance = instance;
	}

	private static Properties quartzProperties;

	public DWQuartz(Properties quartzProperties) throws Exception
	{
		// The properties go into a static field, so the most recently constructed instance decides
		// the settings that every static method reads.
		DWQuartz.quartzProperties = quartzProperties;
	}

	/**
	 * Set once startup has run. It makes later startup calls no-ops, and electLeader reads it so a
	 * leader that is already running does not start again.
	 */
	private static boolean start_init = false;

	/**
	 * Records that standby has run. It does not stop a new scheduler from being created; it only
	 * makes standby read instanceId from the previous scheduler first.
	 */
	private static boolean standby_init = false;

	/**
	 * 啟動排程器
	 *
	 * @throws Exception
	 */
	public synchronized void startup() throws Exception
	{
		startup(quartzProperties);
	}

	/**
	 * 停止排程器
	 *
	 * @throws Exception
	 */
	public synchronized void standby() throws Exception
	{
		standby(quartzProperties);
	}

	/**
	 * 关闭排程器(永远關閉, 除非重啟服務才能重新開啟)
	 *
	 * @throws Exception
	 */
	public static void shutdown() throws Exception
	{
		// Does nothing if neither startup nor standby ever created a scheduler.
		if(scheduler != null)
		{
			if(DistributedScheduleUtils.isWorker())
			{
				// On a worker node, the worker id key in Redis is cut to a one-second lifetime
				// before the scheduler goes down.
				redisTemplate.expire(DistributedScheduleUtils.getWorkerId(), 1, TimeUnit.SECONDS);
			}
			scheduler.shutdown();
		}
	}

	/**
	 * 啟動排程器
	 *
	 * @param quartzProperties
	 * @throws Exception
	 */
	public static void startup(Properties quartzProperties) throws Exception
	{
		// Because of this early return, properties passed on any later call are ignored.
		if(start_init)
		{
			return;
		}
		DWStdSchedulerFactory factory = new DWStdSchedulerFactory(quartzProperties);
		scheduler = (DWStdScheduler) factory.getScheduler();
		scheduler.start();
		// Registered only once, since the start_init guard keeps this method from running twice.
		scheduler.getListenerManager().addJobListener(new DWQuartzJobListener());
		start_init = true;
		// Read after start so that electLeader has this instance's id to record as leader.
		instanceId = scheduler.getSchedulerInstanceId();
	}

	/**
	 * 停止排程器
	 *
	 * @param quartzProperties
	 * @throws Exception
	 */
	public static void standby(Properties quartzProperties) throws Exception
	{
		if(standby_init)
		{
			instanceId = scheduler.getSchedulerInstanceId();
		}

		// Unlike startup, this is not guarded, so each call asks the factory for a scheduler and
		// adds another listener.
		DWStdSchedulerFactory factory = new DWStdSchedulerFactory(quartzProperties);
		scheduler = (DWStdScheduler) factory.getScheduler();
		// In standby, triggers do not fire until start is called, which electLeader does through
		// startup when this instance wins.
		scheduler.standby();
		scheduler.getListenerManager().addJobListener(new DWQuartzJobListener());
		standby_init = true;
		instanceId = scheduler.getSchedulerInstanceId();
		log.info("[leaderElectionSchedule] quartz standby");
		log.info("[leaderElectionSchedule] instanceId: " + instanceId);
	}

	/**
	 * add JobDetail into JobStore
	 *
	 * @param jobDetail
	 * @throws Exception
	 */
	public void addJob(JobDetail jobDetail) throws Exception
	{
		// The flags replace an existing job with the same key and store it even if it is not
		// durable and has no trigger yet.
		scheduler.addJob(jobDetail, true, true);
	}

	public void triggerJob(JobKey jobkey)
	{
		try
		{
			scheduler.triggerJob(jobkey);
		}
		catch(SchedulerException e)
		{
			// Errors are only logged, so the caller cannot tell whether the job was fired.
			DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
		}
	}

	/**
	 * 加入排程工作(via rule)
	 *
	 * @param trigger (job和trigger綁定)
	 * @param jobDetail (job詳情)
	 * @throws Exception
	 */
	public void scheduleJob(Trigger trigger, JobDetail jobDetail) throws Exception
	{
		try
		{
			scheduler.scheduleJob(jobDetail, trigger);
		}
		catch(SchedulerException e)
		{
			// Quartz rejects a trigger whose schedule yields no first fire time, with a message
			// ending this way. That case is logged as a warning and the call returns normally,
			// while any other scheduler error still reaches the caller.
			if(e.getMessage() != null && e.getMessage().endsWith("' will never fire."))
			{
				log.warn(CLASS_TAG + " " + e.getMessage());
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * 加入排程工作
	 *
	 * @param triggers (job對應的多個trigger)
	 * @param jobDetail (job詳情)
	 * @throws Exception
	 */
	public void scheduleJob(Set<Trigger> triggers, JobDetail jobDetail) throws Exception
	{
		// The true flag replaces an existing job and triggers that share these keys instead of
		// failing on a duplicate.
		scheduler.scheduleJob(jobDetail, triggers, true);
	}

	/**
	 * 加入多個排程工作
	 *
	 * @param triggersAndJobs (JobDetail : job詳情, Set<Trigger> : job對應的多個trigger)
	 * @throws Exception
	 */
	public void scheduleJobs(Map<JobDetail, Set<? extends Trigger>> triggersAndJobs) throws Exception
	{
		// Each map key is a job stored together with its trigger set, and existing entries with
		// the same keys are replaced.
		scheduler.scheduleJobs(triggersAndJobs, true);
	}
	
	/**
	 * 儲存前刪除job、trigger資料
	 *
	 * @param updateBatchPojos
	 * @throws Exception
	 */
	public void deleteBeforeStoreJobsAndTriggers(final List<UpdateBatchPojo> updateBatchPojos) throws Exception
	{
		scheduler.deleteBeforeStoreJobsAndTriggers(updateBatchPojos, true);
	}

	/**
	 * 移除排程工作
	 *
	 * @param jobName
	 * @param groupName
	 * @throws Exception
	 */
	public void unScheduleJob(String jobName, String groupName) throws Exception
	{
		JobKey key = new JobKey(jobName, groupName);
		// An empty list means the job has no triggers, and the loop does nothing. In Quartz,
		// removing the last trigger of a non-durable job also deletes the job.
		List<? extends Trigger> triggers = scheduler.getTriggersOfJob(key);
		if(triggers.size() > 0)
		{
			for(int i = 0; i < triggers.size(); i++)
			{
				// trigger key holds triggerName and group
				scheduler.unscheduleJob(triggers.get(i).getKey());
			}
		}
	}

	/**
	 * 移除排程工作
	 *
	 * @param groupName
	 * @return
	 */
	public boolean deleteJob(String groupName)
	{
		boolean result = false;
		try
		{
			// Collects every job key in the group, and each one is deleted in turn below.
			Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName));
			
			if(jobKeys != null && jobKeys.size() > 0)
			{
				for(JobKey jobKey : jobKeys)
				{
					// Each pass overwrites result, so only the last key decides the return value.
					// For keys A and B, if A fails and B succeeds, the method returns true.
					if(scheduler.deleteJob(jobKey))
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
			}
			else
			{
				// An empty group counts as success.
				result = true;
			}

		}
		catch(SchedulerException e)
		{
			// The error is logged, and result keeps the value from the last finished deletion, or
			// false if none finished.
			DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
		}
		return result;
	}

	/**
	 * 移除排程工作
	 *
	 * @param jobKey
	 * @return
	 */
	public boolean deleteJob(JobKey jobKey)
	{
		try
		{
			// Returns true only when a job with this key existed and was removed.
			return scheduler.deleteJob(jobKey);
		}
		catch(SchedulerException e)
		{
			DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
			return false;
		}
	}

	/**
	 * create trigger for jobDetail
	 */
	public static Trigger createTrigger(String triggerName, String groupName, String cronExpression, int misfirePolicy, JobDataMap jobData)
	{
		Trigger trigger;
		// Maps the policy code to a cron misfire rule: -1 ignores misfires, 1 fires once and then
		// proceeds, and 2 does nothing. 0 and any other value keep Quartz's default smart policy.
		// An invalid cron expression makes cronSchedule throw a RuntimeException.
		switch(misfirePolicy)
		{
			case -1:
				trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
										.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionIgnoreMisfires())
										.usingJobData(jobData).build();
				break;
			case 0:
				trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
										.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
										.usingJobData(jobData).build();
				break;
			case 1:
				trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
										.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionFireAndProceed())
										.usingJobData(jobData).build();
				break;
			case 2:
				trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
										.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing())
										.usingJobData(jobData).build();
				break;
			default:
				trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
											.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
											.usingJobData(jobData).build();
				break;
		}
		return trigger;
	}

	/**
	 * create Job
	 */
	public JobDetail createJobDetail(String jobName, String groupName, JobDataMap jobDataMap, Class<? extends Job> jobClass) throws ClassNotFoundException
	{
		// Without storeDurably the job is not durable, so addJob or scheduleJob must store it with
		// a trigger or with the flag that allows this.
		return JobBuilder.newJob(jobClass)
										.withIdentity(jobName, groupName)
										.setJobData(jobDataMap)
										.build();
	}

	/**
	 * 創建 Calendar Trigger
	 * @param triggerName
	 * @param groupName
	 * @param timeInterval
	 * @param unit
	 * @param startTime
	 * @param endTime
	 * @param jobData
	 * @return
	 */
	public static Trigger createCalendarTrigger(String triggerName, String groupName, int timeInterval, DateBuilder.IntervalUnit unit, Date startTime, Date endTime, JobDataMap jobData)
	{
		Trigger trigger = null;
		CalendarIntervalScheduleBuilder cb = new DWCalendarIntervalScheduleBuilder();
		cb.withInterval(timeInterval, unit);
		// A null endTime builds a calendar-interval trigger that repeats with no end date.
		if(endTime != null)
		{
			trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
									.withSchedule(cb)
									.startAt(startTime)
									.endAt(endTime)
									.usingJobData(jobData).build();
		}
		else
		{
			trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
				.withSchedule(cb)
				.startAt(startTime)
				.usingJobData(jobData).build();
		}
		return trigger;
	}

	/**
	 * 創建 Simple Trigger
	 * @param triggerName
	 * @param groupName
	 * @param timeInterval
	 * @param unit
	 * @param startTime
	 * @param endTime
	 * @param repeat
	 * @param jobData
	 * @return
	 */
	public static Trigger createSimpleTrigger(String triggerName, String groupName, int timeInterval, DateBuilder.IntervalUnit unit, Date startTime, Date endTime, Integer repeat, JobDataMap jobData)
	{
		SimpleScheduleBuilder ssb = new DWSimpleScheduleBuilder();
		// DAY is turned into hours, so 3 days becomes an interval of 72 hours. Any other unit
		// leaves the builder's interval unset.
		switch(unit) {
			case MINUTE:
				ssb.withIntervalInMinutes(timeInterval);
				break;
			case HOUR:
				ssb.withIntervalInHours(timeInterval);
				break;
			case DAY:
				ssb.withIntervalInHours(24 * timeInterval);
				break;
			default:
				break;
		}
		// repeat is unboxed for withRepeatCount, so it must not be null. In Quartz the trigger
		// fires repeat + 1 times, so a repeat of 4 gives 5 firings.
		TriggerBuilder builder = TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
				.withSchedule(ssb.withRepeatCount(repeat))
				.startAt(startTime)
				.usingJobData(jobData);
		if (endTime != null)
		{
			builder.endAt(endTime);
		}
		return builder.build();
	}

	/**
	 * 创建Trigger
	 * @param triggerName
	 * @param groupName
	 * @param rrule
	 * @param startTime
	 * @param endTime
	 * @param jobData
	 * @return
	 */
	public static Trigger createRecurrenceRuleTrigger(String triggerName, String groupName, String rrule, Date startTime, Date endTime, JobDataMap jobData)
	{
		RecurrenceRuleScheduleBuilder builder = RecurrenceRuleScheduleBuilder.recurrenceRuleSchedule(rrule);
		// endTime goes to endAt as it is, unlike the calendar and simple builders, which skip
		// endAt when it is null.
		return TriggerBuilder.newTrigger().withIdentity(triggerName, groupName)
				.withSchedule(builder)
				.startAt(startTime)
				.endAt(endTime)
				.usingJobData(jobData).build();
	}

	/**
	 * 获取排程名称
	 * @return
	 * @throws SchedulerException
	 */
	public static String getSchedulerName() throws SchedulerException
	{
		// A null scheduler name is returned as an empty string.
		return scheduler.getSchedulerName() == null ? "" : scheduler.getSchedulerName();
	}

	/**
	 * update JobDataMap
	 *
	 * @param jobkey
	 * @param newJobDataMap
	 * @return
	 * @throws Exception
	 */
	public boolean updateJobData(JobKey jobkey, Map<String, Object> newJobDataMap) throws Exception
	{
		// Returns true even when no job exists for the key, in which case nothing changes.
		JobDetailImpl jobDetail = (JobDetailImpl)scheduler.getJobDetail(jobkey);
		if(jobDetail != null)
		{
			// Quartz refuses addJob for a job that is not durable and has no triggers, so the job
			// is made durable first. It stays durable after it is stored.
			jobDetail.setDurability(true);
			JobDataMap jobDataMap = jobDetail.getJobDataMap();
			for(Map.Entry<String, Object> newJobData : newJobDataMap.entrySet())
			{
				// New entries are merged in: matching keys are overwritten and the rest are kept.
				// Merging {a=1} into {a=0,b=2} gives {a=1,b=2}.
				jobDataMap.put(newJobData.getKey(), newJobData.getValue());
			}
			scheduler.addJob(jobDetail, true);
		}
		return true;
	}

	/**
	 * 选举Quartz leader
	 * @throws Exception
	 */
	public static void electLeader() throws Exception {
		String instanceName = quartzProperties.getProperty("org.quartz.scheduler.instanceName");
		String dataSourceName = quartzProperties.getProperty("org.quartz.jobStore.dataSource");
		// tablePrefix is placed straight into every SQL string below. A prefix of QRTZ_ gives
		// QRTZ_LOCKS and QRTZ_SCHEDULER_STATE.
		String tablePrefix = quartzProperties.getProperty("org.quartz.jobStore.tablePrefix");

		//防腐: 先執行一次冪等插入, 來避免無db資料
		String insertLockSql = String.format("INSERT INTO %sLOCKS (SCHED_NAME, LOCK_NAME) SELECT * FROM (SELECT ?, 'LEADER_ELECTION') AS TEMP WHERE NOT EXISTS (" +
			"   SELECT 1" +
			"   FROM %sLOCKS" +
			"   WHERE SCHED_NAME = ? AND LOCK_NAME = 'LEADER_ELECTION'" +
			" );", tablePrefix, tablePrefix);
		// The LEADER_ELECTION row must exist because the SELECT ... FOR UPDATE below locks that
		// row. The NOT EXISTS guard lets every instance run this insert on each election without
		// adding duplicates.
		Connection insertLockConnection = DBConnectionManager.getInstance().getConnection(dataSourceName);
		try (PreparedStatement preparedStatement = insertLockConnection.prepareStatement(insertLockSql)) {
			preparedStatement.setString(1, instanceName);
			preparedStatement.setString(2, instanceName);
			preparedStatement.executeUpdate();
		} catch (Throwable e)
		{
			log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
			// The failure is rethrown after the finally block closes the connection, so the
			// election stops before the lock step.
			throw e;
		} finally {
			try {
				if(insertLockConnection != null)
				{
					insertLockConnection.close();
				}
			} catch (Throwable e)
			{
				log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
				throw e;
			}
		}

		//開始選舉
		Connection connection = DBConnectionManager.getInstance().getConnection(dataSourceName);
		// The row lock on LEADER_ELECTION is held until commit or rollback. Instances sharing a
		// scheduler name therefore run the rest of the election one at a time, and a second
		// instance blocks here.
		String lockSql = String.format("SELECT SCHED_NAME, LOCK_NAME FROM %sLOCKS WHERE SCHED_NAME = ? AND LOCK_NAME = 'LEADER_ELECTION' FOR UPDATE;", tablePrefix);
		// Auto-commit is turned off so the row lock lasts across all the statements that follow,
		// until the commit below.
		connection.setAutoCommit(false);
		log.debug("[leaderElectionSchedule] start SELECT FOR UPDATE");

		boolean start = false;
		try (PreparedStatement preparedStatement = connection.prepareStatement(lockSql)) {
			preparedStatement.setString(1, instanceName);
			// The result rows are not used; the query runs only to take the lock.
			try (ResultSet resultSet = preparedStatement.executeQuery()) {}

			//查找目前leader
			String currentLeader = null;
			// The leader is stored as an extra LOCKS row whose LOCK_NAME is its instanceId. Such
			// rows are told apart by leaving out the three fixed lock names.
			String selectLeaderSql = String.format("SELECT LOCK_NAME FROM %sLOCKS WHERE SCHED_NAME = ? AND LOCK_NAME != 'STATE_ACCESS' AND LOCK_NAME != 'TRIGGER_ACCESS' AND LOCK_NAME != 'LEADER_ELECTION';", tablePrefix);
			try (PreparedStatement selectLeaderPreparedStatement = connection.prepareStatement(selectLeaderSql)) {
				selectLeaderPreparedStatement.setString(1, instanceName);
				try (ResultSet selectLeaderResultSet = selectLeaderPreparedStatement.executeQuery()) {
					while(selectLeaderResultSet.next())
					{
						// If there are several leader rows, the one read last is taken as the
						// current leader.
						currentLeader = selectLeaderResultSet.getString("LOCK_NAME");
					}

					//目前无leader
					if(currentLeader == null)
					{
						log.debug("[leaderElectionSchedule] no currentLeader");
						//无leader, 直接插入自己为leader
						String insertLeaderSql = String.format("INSERT INTO %sLOCKS (SCHED_NAME, LOCK_NAME) VALUES (?, ?);", tablePrefix);
						try (PreparedStatement insertLeaderPreparedStatement = connection.prepareStatement(insertLeaderSql)) {
							insertLeaderPreparedStatement.setString(1, instanceName);
							insertLeaderPreparedStatement.setString(2, instanceId);
							insertLeaderPreparedStatement.executeUpdate();
						}
						start = true;
						log.info("[leaderElectionSchedule] new currentLeader: " + instanceId);
					}
					else
					{
						log.debug("[leaderElectionSchedule] currentLeader: " + currentLeader);
						//目前leader为自己
						if(currentLeader.equals(instanceId))
						{
							// The instance is already the leader, so start is set and nothing is
							// written.
							start = true;
						}
						else
						{
							//查询目前leader最後心跳
							String selectCurrentLeaderLastCheckinTimeSql = String.format("SELECT LAST_CHECKIN_TIME FROM %sSCHEDULER_STATE WHERE SCHED_NAME = ? AND INSTANCE_NAME = ?;", tablePrefix);
							try (PreparedStatement selectCurrentLeaderLastCheckinTimePreparedStatement = connection.prepareStatement(selectCurrentLeaderLastCheckinTimeSql)) {
								selectCurrentLeaderLastCheckinTimePreparedStatement.setString(1, instanceName);
								selectCurrentLeaderLastCheckinTimePreparedStatement.setString(2, currentLeader);
								try (ResultSet selectCurrentLeaderLastCheckinTimeResultSet = selectCurrentLeaderLastCheckinTimePreparedStatement.executeQuery()) {
									Long leaderLastCheckinTime = null;
									while(selectCurrentLeaderLastCheckinTimeResultSet.next())
									{
										// getLong gives 0 for a SQL NULL, and a check-in time of 0
										// then counts as long overdue. When the leader has no
										// state row, the value stays null, which also leads to a
										// takeover.
										leaderLastCheckinTime = selectCurrentLeaderLastCheckinTimeResultSet.getLong("LAST_CHECKIN_TIME");
									}
									long clusterCheckinInterval = Long.valueOf(quartzProperties.getProperty("org.quartz.jobStore.clusterCheckinInterval", "20000"));
									// The heartbeat limit is 1.5 check-in intervals. With the
									// default of 20000 ms it is 30000 ms: a leader last seen 31000
									// ms ago is replaced, while one seen 29000 ms ago keeps its
									// place.
									long heartbeat = clusterCheckinInterval + clusterCheckinInterval / 2;
									long now = System.currentTimeMillis();
									log.debug("[leaderElectionSchedule] clusterCheckinInterval: " + clusterCheckinInterval + ", heartbeat: " + heartbeat + ", now: " + now + ", leaderLastCheckinTime: " + leaderLastCheckinTime);

									//leader掛掉, 搶新leader
									if(leaderLastCheckinTime == null || now - leaderLastCheckinTime >= heartbeat)
									{
										//清除leader相關資料
										String deleteLeaderSql = String.format("DELETE FROM %sLOCKS WHERE SCHED_NAME = ? AND LOCK_NAME != 'STATE_ACCESS' AND LOCK_NAME != 'TRIGGER_ACCESS' AND LOCK_NAME != 'LEADER_ELECTION';", tablePrefix);
										// Removes every leader row for this scheduler name, not
										// only the stale one, so exactly one leader row is left
										// after the insert.
										try (PreparedStatement deleteLeaderPreparedStatement = connection.prepareStatement(deleteLeaderSql)) {
											deleteLeaderPreparedStatement.setString(1, instanceName);
											deleteLeaderPreparedStatement.executeUpdate();
										}

										//插入自己為leader
										String insertLeaderSql = String.format("INSERT INTO %sLOCKS (SCHED_NAME, LOCK_NAME) VALUES (?, ?);", tablePrefix);
										try (PreparedStatement insertLeaderPreparedStatement = connection.prepareStatement(insertLeaderSql)) {
											insertLeaderPreparedStatement.setString(1, instanceName);
											insertLeaderPreparedStatement.setString(2, instanceId);
											insertLeaderPreparedStatement.executeUpdate();
										}
										start = true;
										log.info("[leaderElectionSchedule] new currentLeader: " + instanceId);
									}
								}
							}
						}
					}
				}
			}
			// The commit releases the row lock and makes the new leader row visible to the next
			// instance that is waiting.
			connection.commit();
			log.debug("[leaderElectionSchedule] end SELECT FOR UPDATE");
		} catch (Throwable e)
		{
			// The rollback undoes any leader delete or insert made in this transaction and
			// releases the lock, so the previous leader rows remain.
			connection.rollback();
			log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
			throw e;
		} finally {
			try {
				if(connection != null)
				{
					connection.close();
				}
			} catch (Throwable e)
			{
				log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
				throw e;
			}
		}

		// Only the winning instance gets past this point. A leader that is already running returns
		// at the start_init check without writing anything.
		if(start)
		{
			//Quartz啟動過就直接return
			if(start_init)
			{
				return;
			}

			//初始化stateAccess
			Connection insertSchedulerStateConnection = DBConnectionManager.getInstance().getConnection(dataSourceName);
			// Writes this instance's check-in time right away. Otherwise, another instance
			// electing before the scheduler checks in would find no state row for the leader and
			// take over. An insert failure is rethrown and the scheduler is not started.
			String insertSchedulerStateSql = String.format("INSERT INTO %sSCHEDULER_STATE (SCHED_NAME, INSTANCE_NAME, LAST_CHECKIN_TIME, CHECKIN_INTERVAL) VALUES (?, ?, ?, ?);", tablePrefix);
			try (PreparedStatement insertSchedulerStatePreparedStatement = insertSchedulerStateConnection.prepareStatement(insertSchedulerStateSql)) {
				insertSchedulerStatePreparedStatement.setString(1, instanceName);
				insertSchedulerStatePreparedStatement.setString(2, instanceId);
				long now = System.currentTimeMillis();
				long clusterCheckinInterval = Long.valueOf(quartzProperties.getProperty("org.quartz.jobStore.clusterCheckinInterval", "20000"));
				insertSchedulerStatePreparedStatement.setLong(3, now);
				insertSchedulerStatePreparedStatement.setLong(4, clusterCheckinInterval);
				insertSchedulerStatePreparedStatement.executeUpdate();
			} catch (Throwable e)
			{
				log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
				throw e;
			} finally {
				if(insertSchedulerStateConnection != null)
				{
					insertSchedulerStateConnection.close();
				}
			}

			// Needs the instance field to be set. startup reuses the stored properties and sets
			// start_init, which stops later elections from starting the scheduler again.
			instance.startup();
			log.info("[leaderElectionSchedule] quartz start");
		}
	}

	/**
	 * 是否開啟leader election schedule
	 * @return
	 */
	public static boolean isLeaderElectionScheduleEnabled()
	{
		String leaderElectionScheduleEnabled = quartzProperties.getProperty("leaderElectionScheduleEnabled", "false");
		// Any value other than a case-insensitive "true", such as "yes" or a missing property,
		// turns leader election off.
		if("true".equalsIgnoreCase(leaderElectionScheduleEnabled))
		{
			return true;
		}
		return false;
	}
}
