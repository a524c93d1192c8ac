/*
 * Refreshes one pull request from GitHub inside a privileged job. execute first decodes the job
 * parameter, which buildParameter forms from the repository name and number joined by a separator.
 * It then builds a client through the global installation, token and option indexes, fetches the
 * request, and updates the project's merge request index: a missing or closed request is removed,
 * while an open one gets its head commit and target branch re-associated. If that head commit is
 * already in the revision index, an annotation trigger for it is created and run inline with this
 * job's resources.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.MergeRequestIndex;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.PullRequestService;

/**
 * Updates a given pull/merge request.
 */
public class PullRequestUpdateTrigger extends PrivilegedTriggerBase {

	/** The GitHub API state when the pull request is closed. */
	private static final String CLOSED_STATE = "closed";

	/** The separator used in the parameters for serialization. */
	private static final String SEPARATOR = "#:#";

	/** The repository (owner and actual name) on GitHub. */
	private String repositoryName;

	/** The ID of the pull/merge request. */
	private long pullRequestId;

	/** Updates the pull request and triggers its annotation if its head commit is known. */
	public void execute() throws StorageException {
		// Must run first, because repositoryName and pullRequestId stay unset until parsed.
		parseParameters();

		try {
			SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);

			GitHubClient client = new GitHubClientHelper(repositoryName,
					globalPartition.openGlobalIndex(GitHubInstallationIndex.class, null),
					globalPartition.openGlobalIndex(AccessTokenIndex.class, null))
					.createGitHubClient(
							globalPartition.openGlobalIndex(ServerOptionIndex.class, null),
							ServiceCallException::new);

			PullRequestService pullRequestService = new PullRequestService(client);
			PullRequest pullRequest = pullRequestService
					.getPullRequest(RepositoryId.createFromId(repositoryName), (int) pullRequestId);

			SchemaAwareStorageSystem projectStorageSystem = IndexUtils
					.openProjectStorageSystem(rootStorageSystemProvider, jobDescriptor.getProjectName());

			MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);

			// A null result is handled like a closed request and drops the entry. The early return
			// also skips the annotation step.
			if (pullRequest == null || CLOSED_STATE.equals(pullRequest.getState())) {
				mergeRequestIndex.removeMergeRequest(pullRequestId);
				return;
			}

			mergeRequestIndex
					.reassociateMergeRequest(pullRequestId, pullRequest.getHead().getSha(),
							pullRequest.getBase().getRef());

			RepositoryRevisionIndex repositoryRevisionIndex = projectStorageSystem
					.openProjectIndex(RepositoryRevisionIndex.class, null);
			// Only a head commit the revision index already knows is annotated now; otherwise this
			// job annotates nothing.
			Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstCommit(pullRequest.getHead().getSha());
			if (commit.isPresent()) {
				GitHubPullRequestAnnotationTrigger annotationTrigger = new GitHubPullRequestAnnotationTrigger();
				// The annotation trigger gets a descriptor for the found commit plus this
				// trigger's own providers, logger, locks and broker. It is then executed
				// synchronously within the same job.
				annotationTrigger.init(new JobDescriptor(jobDescriptor.getProjectName(),
								GitHubPullRequestAnnotationTrigger.class, commit.get()),
						rootStorageSystemProvider, getLogger(), specificationLoader, profilingMonitor,
						lockProvider, messageBroker, instanceConfiguration);
				annotationTrigger.execute();
			}
		} catch (IOException | ServiceCallException e) {
			// Service and I/O failures are only logged, so the job ends normally; storage failures
			// still propagate out of execute.
			getLogger().error(e.getMessage(), e);
		}
	}

	/** Parses the parameters. */
	private void parseParameters() {
		// Splits at most once, so "owner/repo#:#42" yields "owner/repo" and "42". The separator
		// contains no regex metacharacters, so split matches it literally. A parameter without the
		// separator leaves a single element, and reading array[1] then throws.
		String[] array = jobDescriptor.getParameter().split(SEPARATOR, 2);
		repositoryName = array[0];
		pullRequestId = Long.parseLong(array[1]);
	}

	/** Builds the parameter for this trigger. */
	public static String buildParameter(String githubRepository, long number) {
		// Counterpart of parseParameters; the number is appended in decimal.
		return githubRepository + SEPARATOR + number;
	}
}
