package com.melnevo.index.repository.git.common;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.utils.ProjectUtils;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the triggers that vote on a commit of a code review platform (or annotate it) after its analysis.
 * The commit's repository log entry names the repository, whose connector's voting options decide whether and how
 * to vote.
 */
public abstract class CommitVotingTriggerBase extends PostRevisionAnalysisTriggerBase {

	/** The meta index of the project, which holds the project configuration. */
	protected MetaIndex metaIndex;

	/** The repository log of the project. */
	protected RepositoryLogIndex repositoryLogIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		openIndexes();
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		if (!isRelevantCommit(commit)) {
			return;
		}
		RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		if (repositoryLogEntry == null) {
			logMissingConnector(commit);
			return;
		}
		if (!isRelevantLogEntry(repositoryLogEntry)) {
			return;
		}
		ConnectorConfiguration connector = getConnector(repositoryLogEntry.getRepositoryIdentifier());
		if (isOptionEnabled(connector, VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_VOTING_OPTION_NAME)) {
			performVoting(commit, commit, repositoryLogEntry, connector);
		}
	}

	/** Opens the indexes the trigger reads. */
	protected void openIndexes() throws StorageException {
		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
	}

	/** Returns whether the trigger votes on the commit. All commits are relevant by default. */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true;
	}

	/** Returns whether the trigger votes on the commit of the repository log entry. */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException;

	/** Returns the connector of the repository with the given identifier. */
	protected abstract ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException;

	/** Votes on the scheduling commit with the results of the analysis commit. */
	protected abstract void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException;

	/** Logs that no repository (connector) is known for the commit. */
	protected void logMissingConnector(CommitDescriptor commit) {
		getLogger().warn("No repository log entry found for commit " + commit + ", so no vote is cast.");
	}

	/** Returns the alias of the project. */
	protected String getProjectAlias() throws StorageException {
		return ProjectUtils.resolveProjectAlias(jobDescriptor.getProjectName(),
				IndexUtils.getGlobalPartition(rootStorageSystemProvider));
	}

	/** Returns the base URL of the server, if configured. */
	protected Optional<String> getMelnevoBaseUrl() throws StorageException {
		return Optional.ofNullable(BaseUrlOption.getBaseUrl(IndexUtils.getGlobalPartition(rootStorageSystemProvider)));
	}

	/** Returns whether the connector's option is set to true. */
	private static boolean isOptionEnabled(ConnectorConfiguration connector, String optionName) {
		return Boolean.parseBoolean(connector.getOptionValue(optionName));
	}

	/** Returns whether yellow findings are ignored when voting. */
	protected static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled(connector,
				VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME);
	}

	/** Returns whether yellow findings are ignored when commenting. */
	protected static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled(connector,
				VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME);
	}

	/** Returns whether detailed line comments are enabled. */
	protected static boolean isDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled(connector,
				VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME);
	}
}
