/*
 * Decides which commits get a Gerrit review and uploads one for each of them. The relevance checks
 * accept a commit only on a Gerrit branch, and a log entry only when its repository identifier
 * matches a configured Gerrit connector. performVoting then reads that connector's options and the
 * global account credentials, opens the project indexes and hands them to a
 * GerritAnalysisResultUploader, which it runs. Connector lookups read the inherited metaIndex, and
 * the relevance check reads the inherited repositoryLogIndex.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Trigger for {@link GerritAnalysisResultUploader}.
 */
public class GerritAnalysisResultUploadTrigger extends CommitVotingTriggerBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException {
		// An empty result means the connector's account has no credentials stored in the global
		// server options.
		Optional<AccountCredentialsOption> accountCredentialsOptional = getGerritAccountCredentials(connector);

		// Missing credentials end the vote with a logged error rather than an exception, so the
		// caller carries on.
		if (!accountCredentialsOptional.isPresent()) {
			getLogger().error("Gerrit account credentials not found");
			return;
		}

		try {
			AccountCredentialsOption accountCredentials = accountCredentialsOptional.get();
			// The three connector flags are passed in this order: ignore yellow for votes, ignore
			// yellow for comments, then detailed line comments.
			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled(connector), isIgnoreYellowFindingsForCommentsEnabled(connector),
					isDetailedLineCommentsEnabled(connector));
			// The tracked-findings and blacklist indexes are read as of the scheduling commit's
			// branch and timestamp, while the uploader itself is given analysisCommit; the other
			// indexes are opened without this history option.
			HistoryAccessOption historyAccessForSchedulingCommit = HistoryAccessOption
					.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());

			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
					analysisCommit, getProjectAlias(), jobDescriptor.getParameter(),
					getReviewLabel(connector), getRestClientAuthenticationMode(connector),
					openIndexInProject(CommitDescriptorIndex.class),
					repositoryLogIndex,
					openIndexInProject(RepositoryLogFileIndex.class),
					openIndexInProject(TrackedFindingsByIdIndex.class,
							historyAccessForSchedulingCommit),
					openIndexInProject(FindingChurnListIndex.class),
					openIndexInProject(FindingBlacklistIndex.class,
							historyAccessForSchedulingCommit),
					openRawStoreInProject("elementhistory", ElementHistoryIndex.class),
					gerritConfigurationParameters, getMelnevoBaseUrl(), accountCredentials,
					getLogger());
			gerritAnalysisResultUploader.execute();
		} catch (SolmeRioException e) {
			// A SolmeRioException is logged and not rethrown. A StorageException still propagates to
			// the caller.
			getLogger().error("Problem uploading review to Gerrit", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		// The && short-circuits, so the log entry is only fetched for commits on Gerrit branches.
		// If the identifier is null, StringUtils.startsWith returns false and the commit still
		// counts as relevant.
		return GerritRepositoryConnection.isGerritBranch(commit.getBranchName()) &&
				// Ignore entries from finding blacklist uploads.
				!StringUtils.startsWith(((RepositoryLogEntry) repositoryLogIndex.getEntry(commit)).getRepositoryIdentifier(),
						"Finding blacklist uploads");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// The match is an exact, case-sensitive comparison of the entry's repository identifier
		// with each Gerrit connector's identifier.
		return getGerritConnector(repositoryLogEntry.getRepositoryIdentifier()).isPresent();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		// Optional.get throws NoSuchElementException when no Gerrit connector has this identifier.
		// Callers therefore depend on the identifier having already passed the isRelevantLogEntry
		// test.
		return getGerritConnector(repositoryIdentifier).get();
	}

	/** Returns the Gerrit credentials from global configuration. */
	private Optional<AccountCredentialsOption> getGerritAccountCredentials(
			ConnectorConfiguration gerritConnector) throws StorageException {
		String accountId = gerritConnector.getOptionValue("Account");

		// Credentials live in the global partition, not the project, so they are shared by every
		// project that names the same account.
		ServerOptionIndex serverOptionIndex = IndexUtils
				.openServerOptionIndex(IndexUtils.getGlobalPartition(rootStorageSystemProvider));

		// ofNullable maps an unknown account id to an empty Optional instead of a null.
		return Optional.ofNullable(ServerOptionRegistry.getInstance()
				.getOption("server", "account.credentials",
						accountId, AccountCredentialsOption.class, serverOptionIndex));
	}

	/** Returns the authentication mode for the Rest client. */
	private static ERestClientAuthenticationMode getRestClientAuthenticationMode(ConnectorConfiguration gerritConnector) {
		String authOption = gerritConnector
				.getOptionValue("Authentication Mode");
		return ERestClientAuthenticationMode.fromId(authOption);
	}

	/** Gets the review label which shall be used. */
	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		String reviewLabel = gerritConnector
				.getOptionValue("Review Label");

		// Only a null option falls back to the default. For example, an unset label yields
		// "Code-Review", while an empty string is passed on unchanged.
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

	/** Gets the gerrit connector configuration from the project based on the given identifier. */
	private Optional<ConnectorConfiguration> getGerritConnector(String repositoryIdentifier) throws StorageException {
		// The project configuration is re-read on every call. If two Gerrit connectors share an
		// identifier, findAny may return either of them.
		List<ConnectorConfiguration> gerritConnectors = getAllGerritConnectors(metaIndex);
		return gerritConnectors.stream()
				.filter(connector -> connector.getIdentifier().equals(repositoryIdentifier))
				.findAny();
	}

	/** Searches all configured gerrit connectors. */
	public static List<ConnectorConfiguration> getAllGerritConnectors(MetaIndex projectMetaIndex)
			throws StorageException {
		// The cast assumes the meta index stores a ProjectConfiguration under that class key.
		ProjectConfiguration config = (ProjectConfiguration) projectMetaIndex.getValue(ProjectConfiguration.class);

		// Connectors are selected by the readable name of the GERRIT connector type, so only
		// connectors of that type are returned.
		return config.getConnectorsByName(ERepositoryConnector.GERRIT.getReadableName());
	}

}
