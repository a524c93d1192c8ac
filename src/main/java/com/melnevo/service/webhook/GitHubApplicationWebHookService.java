package com.melnevo.service.webhook;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.github.PullRequestUpdateTrigger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import org.apache.commons.codec.digest.HmacUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.CommitHookService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Web hook service that can be used with the GitHub app integration to get push
 * notifications from installed GitHub app repositories.
 */
@ASolmeRioService(scopes = { ESolmeRioServiceScope.GLOBAL }, id = "github-hook")
@ASolmeRioServiceDoc(description = "See the GitHub API for details: https://developer.github.com/webhooks/")
@ASolmeRioAnonymousService
public class GitHubApplicationWebHookService extends GitHubServiceBase {

	/** The pull-request actions that cause the update triggers to be scheduled. */
	private static final Set<String> RELEVANT_PULL_REQUEST_ACTIONS = CollectionUtils.asHashSet("synchronize", "edited",
			"opened", "reopened", "closed");

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);

		String event = getEvent(query);
		if (event.equals("ping")) {
			return ok();
		}

		GitHubApplicationDescription description = openApplicationDescription();
		checkSignature(query, description);

		try {
			return processEvent(event, query.getContent());
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	/** Returns the event of the given request or throws an exception. */
	private static String getEvent(HttpQuery query) throws BadRequestException {
		String event = query.getXHeader("X-GitHub-Event");
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}
		return event;
	}

	/**
	 * Checks the signature sent from GitHub, if a webhook secret is configured in
	 * the application description.
	 */
	private void checkSignature(HttpQuery query, GitHubApplicationDescription description) throws ServiceException {
		if (StringUtils.isEmpty(description.webhookSecret)) {
			return;
		}

		String signature = query.getXHeader("X-Hub-Signature");
		if (StringUtils.isEmpty(signature)) {
			getLogger().error("Received GitHub request without signature: " + getEvent(query));
			throw new BadRequestException("Missing signature!");
		}

		String sha1 = "sha1=" + HmacUtils.hmacSha1Hex(description.webhookSecret, query.getContent().trim());
		if (!MessageDigest.isEqual(sha1.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
			getLogger().error("Received GitHub request with invalie signature: " + getEvent(query));
			throw new BadRequestException("Invalid signature!");
		}
	}

	/** Dispatches event handling based on the event name and content. */
	private HttpResult processEvent(String event, String content) throws SolmeRioException {
		switch (event) {
		case "installation":
			return handleInstallationEvent(content);
		case "pull_request":
			return handlePullRequestEvent(content);
		case "push":
			return handlePushEvent(content);
		default:
			// we can ignore other events
			return ok();
		}
	}

	/** Creates an ok response. */
	private static HttpResult ok() {
		return new HttpResult(EMimeType.PLAIN, "ok");
	}

	/**
	 * Handles an installation event, i.e. new installations and uninstallations of
	 * the GitHub app.
	 */
	private HttpResult handleInstallationEvent(String payload) throws SolmeRioException {
		InstallationEventPayload event = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				InstallationEventPayload.class);
		GitHubInstallationIndex index = openGlobalIndex(GitHubInstallationIndex.class, null);
		switch (event.action) {
		case "created":
			index.addInstallation(event.installation.getAccountName(), event.installation.getId());
			break;
		case "deleted":
			index.removeInstallation(event.installation.getAccountName());
			break;
		default:
			break;
		}

		return ok();
	}

	/**
	 * Handles a pull-request event and schedules the update triggers for relevant
	 * actions.
	 */
	private HttpResult handlePullRequestEvent(String payload) throws SolmeRioException {
		PullRequestEventPayload event = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				PullRequestEventPayload.class);

		if (!RELEVANT_PULL_REQUEST_ACTIONS.contains(event.action)) {
			return ok();
		}

		schedulePullRequestUpdateTriggers(event);

		return ok();
	}

	/**
	 * Finds all pull-request update triggers for the given repository and projects
	 * and schedules them for execution.
	 */
	private void schedulePullRequestUpdateTriggers(PullRequestEventPayload event) throws StorageException {
		String repoId = event.repository.full_name;
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			if (projectInfo.isDeletingOrReanalyzing()) {
				// Ignore projects that are currently being deleted or reanalyzed.
				continue;
			}

			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectInfo.getId()));

			RepositoryToTriggerMappingIndex index = projectStorageSystem
					.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);

			// check if project has this repository
			if (index.getTriggerNamesForURL(repoId).isEmpty()) {
				continue;
			}

			// Trigger was found for the repository and project, so schedule the update job
			String parameter = PullRequestUpdateTrigger.buildParameter(repoId, event.number);
			JobDescriptor job = new JobDescriptor(projectInfo.getId(), PullRequestUpdateTrigger.class, null, parameter);
			workerIndex.getExternalSchedulingAccess().scheduleExternalJob(job);
		}
	}

	/**
	 * Handles a push event and schedules all triggers with the repository of the
	 * push event.
	 */
	private HttpResult handlePushEvent(String payload) throws SolmeRioException {
		PushEventPayload event = JsonUtils.deserializeFromJsonWithNullCheck(payload, PushEventPayload.class);

		String repository = event.repository.full_name;
		CommitHookService.extractAndScheduleAffectedTriggers(repository, getServiceInfo().getRootStorageSystemProvider(),
				null);

		return ok();
	}

	/** The simplified {@link PullRequestEventPayload} of GitHub. */
	private static class PullRequestEventPayload {

		/** The action name. */
		private String action;

		/** The number of the pull-request. */
		private long number;

		/** The repository. */
		private RepositoryPayload repository;

	}

	/** The simplified {@link PushEventPayload} of GitHub. */
	private static class PushEventPayload {

		/** The repository. */
		private RepositoryPayload repository;

	}

	/** The simplified {@link InstallationEventPayload} of GitHub. */
	private static class InstallationEventPayload {

		/** The action name. */
		private String action;

		/** The installation. */
		private GithubMachineManClient.Installation installation;

	}

	/** The simplified {@link RepositoryPayload} of GitHub. */
	private static class RepositoryPayload {

		/** The "owner" and "repository" name of the repository. */
		private String full_name;

	}

}
