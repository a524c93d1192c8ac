/*
 * Refreshes the merge request index from GitHub. process builds a client from the server options
 * through the shared client helper and lists the open pull requests of the configured repository.
 * For each request whose head and base repository match, it records the head commit and target
 * branch under the request's id. Requests coming from forks are skipped by
 * isCrossRepositoryPullRequest, and service and I/O failures surface as SolmeRioException.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.common.MergeRequestIndex;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.service.PullRequestService;

/** Ensures that the list of open pull/merge requests are up to date */
@ASolmeRioProcessor
public class GitHubPullRequestSynchronizer extends SolmeRioProcessorBase {

	/** Index containing server options, used to create the GitHub client. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global")
	public ServerOptionIndex serverOptionIndex;

	/** Index of merge requests. */
	@ASolmeRioFieldParameter(parameter = "merge-requests", attribute = "rw-index")
	public MergeRequestIndex mergeRequestIndex;

	/** The revision index containing all commits found. */
	@ASolmeRioFieldParameter(parameter = "revisions", attribute = "rw-index")
	public RepositoryRevisionIndex revisionIndex;

	/** The helper for connecting to GitHub. */
	@ASolmeRioParameterObject
	public GitHubClientHelper clientHelper = new GitHubClientHelper();

	@Override
	public Void process() throws SolmeRioException {
		try {
			PullRequestService pullRequestService = new PullRequestService(
					clientHelper.createGitHubClient(serverOptionIndex, SolmeRioException::new));
			// The state filter "open" limits the result to open requests. The loop below only
			// re-associates entries and never removes any from the index.
			List<PullRequest> openPullRequests = pullRequestService
					.getPullRequests(RepositoryId.createFromId(clientHelper.repositoryName), "open");

			for (PullRequest pullRequest : openPullRequests) {
				if (isCrossRepositoryPullRequest(pullRequest)) {
					// Ignore pull requests coming from another repository
					continue;
				}

				// The key is the pull request's id field, not its number within the repository.
				long id = pullRequest.getId();
				String headCommit = pullRequest.getHead().getSha();
				String targetBranch = pullRequest.getBase().getRef();

				// Called for every kept request on each run, so the index follows each request's
				// latest head commit and target branch.
				mergeRequestIndex.reassociateMergeRequest(id, headCommit, targetBranch);
			}
		} catch (ServiceCallException | IOException e) {
			throw new SolmeRioException(e);
		}

		return null;
	}

	private static boolean isCrossRepositoryPullRequest(PullRequest pullRequest) {
		String headRepo = pullRequest.getHead().getRepo().generateId();
		String baseRepo = pullRequest.getBase().getRepo().generateId();
		// A null head id counts as cross-repository, so requests whose source repository cannot be
		// identified are skipped as well. Otherwise the two owner/name ids must be equal for the
		// request to be kept.
		return headRepo == null || !headRepo.equals(baseRepo);
	}

}
