package org.solmerio.engine.index.run;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Registry of maintenance triggers that run on a cron schedule (e.g. "0 * * * *"
 * for every hour). The {@link Scheduler} asks it every minute for the jobs due.
 */
public class PeriodicMaintenanceJobRegistry {

	/** The singleton instance. */
	private static final PeriodicMaintenanceJobRegistry INSTANCE = new PeriodicMaintenanceJobRegistry();

	/** The cron expressions and trigger classes. */
	private final PairList<String, Class<? extends PrivilegedTriggerBase>> scheduledTriggers = new PairList<>();

	/** Returns the singleton instance. */
	public static PeriodicMaintenanceJobRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers a maintenance trigger with a cron expression. */
	public synchronized void addScheduledTrigger(String cronExpression,
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		// fails early on an invalid expression
		ScheduleOptionUtils.matchesCronExpression(cronExpression, LocalDateTime.now());
		scheduledTriggers.add(cronExpression, triggerClass);
	}

	/** Returns the maintenance jobs whose schedule matches the given minute. */
	public synchronized List<JobDescriptor> getJobsDue(LocalDateTime minute) {
		List<JobDescriptor> jobs = new ArrayList<>();
		for (int i = 0; i < scheduledTriggers.size(); i++) {
			if (ScheduleOptionUtils.matchesCronExpression(scheduledTriggers.getFirst(i), minute)) {
				jobs.add(JobDescriptor.createMaintenanceTrigger(scheduledTriggers.getSecond(i)));
			}
		}
		return jobs;
	}
}
