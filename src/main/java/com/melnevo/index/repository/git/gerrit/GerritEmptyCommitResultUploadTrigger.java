/*
 * Uploads a Gerrit review for each newly added or changed commit on a Gerrit change branch whose
 * commit-tree node is empty. The engine first hands in the commit tree index and delta through
 * setContentIndex, which process needs. process then stops at once unless the analysis state is
 * voting-relevant. Otherwise it parses each delta key as branch and hash, keeps only Gerrit
 * branches with EMPTY nodes, and runs a GerritAnalysisResultUploader built from the inherited
 * configuration and indexes.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.utils.ProjectUtils;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;

/** Triggered once a commit is done. Becomes only active if the commit is empty (= doesn't change any file). */
@ASolmeRioProcessor(description = "Triggered on every commit for a Gerrit project, becomes active if commit is empty")
public class GerritEmptyCommitResultUploadTrigger extends GerritTriggerBase {

	/** Git key pattern. */
	private static final Pattern KEY_PATTERN = Pattern.compile("^(?<branchName>[^:]+):(?<commitHash>[^:]+)$");

	/** Input */
	public CommitTreeIndex commitTreeIndex;

	/** Input */
	public KeyDelta commitTreeDelta;

	/** The project index to resolve the project name (if not specified). */
	@ASolmeRioFieldParameter(parameter = "projects", attribute = "r-global", description = "The project index.")
	public ProjectIndex projectIndex;

	/** The commit tree index and delta. */
	@ASolmeRioParameter(name = "commit-tree", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") CommitTreeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		commitTreeIndex = index;
		commitTreeDelta = delta;
	}

	@Override
	public Object process() throws SolmeRioException {
		// only upload to gerrit when the analysis ran in the scope of voting;
		// otherwise, the commit might have outdated gerrit data
		if (!VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_RELEVANT_STATES
				.contains(analysisProgressIndex.getAnalysisState())) {
			return null;
		}

		List<String> addedOrChangedKeysAsStrings = commitTreeDelta.getAddedOrChangedKeysAsStrings();

		// Resolved once before the loop because every key belongs to the same project.
		String projectAlias = ProjectUtils.resolveProjectAlias(projectName, projectIndex);

		// Only added or changed keys are visited, so removed commits never trigger an upload.
		for (String key : addedOrChangedKeysAsStrings) {
			Matcher matcher = KEY_PATTERN.matcher(key);
			// The pattern needs exactly one colon with text on both sides: "feature:abc123" yields
			// branch "feature" and hash "abc123". A key with no colon or a second colon does not
			// match and is skipped without logging.
			if (matcher.matches()) {
				String branchName = matcher.group("branchName");
				String commitHash = matcher.group("commitHash");

				if (!GerritRepositoryConnection.isGerritBranch(branchName)) {
					continue;
				}

				CommitTreeNode node = commitTreeIndex.getNode(new CommitTreeRevision(commitHash, branchName));

				// only run for empty commits
				if (node.getState() != ECommitTreeNodeState.EMPTY) {
					// Commits that change files are skipped here, so this trigger only handles
					// commits whose node state is EMPTY.
					continue;
				}
				GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
						isIgnoreYellowFindingsForVotesEnabled, isIgnoreYellowFindingsForCommentsEnabled,
						isDetailedLineCommentsEnabled);
				// The empty blacklist event string makes the uploader build a normal review with a
				// vote and line comments, not a blacklisting review. The node's adjusted commit
				// descriptor becomes the commit to report to.
				GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
						node.getAdjustedCommitDescriptor(), projectAlias,
						"", reviewLabel,
						ERestClientAuthenticationMode.fromId(restClientAuthenticationModeName),
						commitDescriptorIndex, repositoryLogIndex, repositoryLogFileIndex,
						getTrackedFindingsByIdIndex(branchName), findingChurnListIndex, findingBlacklistIndex,
						rawElementHistoryStore, gerritConfigurationParameters,
						Optional.ofNullable(BaseUrlOption.getBaseUrl(serverOptionIndex)),
						getAccountCredentials(), getLogger());
				// Failures inside execute, such as a bad server URL or a failed upload, are logged
				// rather than thrown, so the remaining keys are still processed.
				gerritAnalysisResultUploader.execute();
			}
		}
		// The processor returns no result.
		return null;
	}
}
