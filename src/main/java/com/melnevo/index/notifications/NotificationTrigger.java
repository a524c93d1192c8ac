/*
 * Sends notifications for the commit that scheduled this post-revision job, unless that commit is
 * on an ignored branch or is a pre-commit commit. A notification context is built from the job
 * descriptor, the storage provider and the logger, and a null context means nothing is sent.
 * Otherwise the findings, project and metric notifiers share that context and one user alias
 * lookup over the global partition, and run one after another, each checking its own rules.
 */
package com.melnevo.index.notifications;

import com.melnevo.index.notifications.findings.FindingsNotifier;
import com.melnevo.index.notifications.metrics.MetricNotifier;
import com.melnevo.index.notifications.project.ProjectNotifier;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Triggers notifications.
 * 
 */
public class NotificationTrigger extends PostRevisionAnalysisTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {

		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		if (Scheduler.isOnIgnoredBranch(commit) || PreCommitUtils.isPrecommitCommit(commit)) {
			return;
		}

		NotificationContext notificationContext = NotificationContext.createNotificationContext(jobDescriptor,
				rootStorageSystemProvider, getLogger());

		// A null context ends the job quietly, with no notifier created.
		if (notificationContext != null) {

			executeNotifiers(notificationContext);
		}
	}

	/**
	 * Executes all notifiers
	 */
	private void executeNotifiers(NotificationContext notificationContext) throws StorageException {

		List<NotifierBase> notifiers = new ArrayList<>();

		UserAliasLookup userAliasLookup = UserAliasLookup
				.createInstance(IndexUtils.getGlobalPartition(rootStorageSystemProvider));

		notifiers.add(new FindingsNotifier(notificationContext, userAliasLookup));
		notifiers.add(new ProjectNotifier(notificationContext, userAliasLookup));
		notifiers.add(new MetricNotifier(notificationContext, userAliasLookup));

		for (NotifierBase notifier : notifiers) {
			// A storage failure in one notifier is logged and the loop moves on, so the notifiers
			// after it still run.
			try {
				notifier.checkRulesAndNotify();
			} catch (StorageException e) {
				getLogger().error("Error while executing notifier", e);
			}
		}
	}
}
