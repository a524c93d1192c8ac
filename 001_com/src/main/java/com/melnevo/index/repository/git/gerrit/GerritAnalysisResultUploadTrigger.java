/*
 * Posts analysis results as a Gerrit review for commits that come from Gerrit branches and whose
 * repository log entry names a configured Gerrit connector. The base class decides when to vote.
 * The overrides here narrow which commits and log entries qualify, map a repository identifier to
 * its connector, and supply the voting step, which builds and runs a GerritAnalysisResultUploader.
 * Connectors are read from the project configuration in the meta index on every lookup.
 * Credentials come from the global external credentials index, keyed by the connector's "Account"
 * option. Missing credentials and SolmeRioException failures are logged, not thrown, so
 * performVoting returns normally.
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
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** A trigger for the Gerrit analysis result uploader. */
public class GerritAnalysisResultUploadTrigger extends CommitVotingTriggerBase {

	@Override
	protected void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException {
		// Credentials are looked up before anything else; if the account has none, nothing is
		// uploaded and no exception reaches the caller.
		Optional<ExternalCredentials> accountCredentialsOptional = getGerritAccountCredentials(connector);
		if (!accountCredentialsOptional.isPresent()) {
			getLogger().error("Gerrit account credentials not found");
			return;
		}
		try {
			ExternalCredentials externalCredentials = accountCredentialsOptional.get();
			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled(connector), isIgnoreYellowFindingsForCommentsEnabled(connector),
					isDetailedLineCommentsEnabled(connector));
			// The tracked findings and blacklist indexes are read as of the scheduling commit's
			// branch and timestamp, so the review reflects findings at that commit, while the
			// other indexes are opened without a history option.
			HistoryAccessOption historyAccessForSchedulingCommit = HistoryAccessOption.readTimestamp(
					schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(analysisCommit,
					getProjectAlias(), jobDescriptor.getParameter(), getReviewLabel(connector),
					getRestClientAuthenticationMode(connector),
					(CommitDescriptorIndex) openIndexInProject(CommitDescriptorIndex.class), repositoryLogIndex,
					(RepositoryLogFileIndex) openIndexInProject(RepositoryLogFileIndex.class),
					(TrackedFindingsByIdIndex) openIndexInProject(TrackedFindingsByIdIndex.class,
							historyAccessForSchedulingCommit),
					(FindingChurnListIndex) openIndexInProject(FindingChurnListIndex.class),
					(FindingBlacklistIndex) openIndexInProject(FindingBlacklistIndex.class,
							historyAccessForSchedulingCommit),
					openRawStoreInProject("elementhistory", ElementHistoryIndex.class), gerritConfigurationParameters,
					getMelnevoBaseUrl(), externalCredentials, getLogger());
			// A SolmeRioException thrown while building or running the uploader is caught below
			// and only logged.
			gerritAnalysisResultUploader.execute();
		} catch (SolmeRioException e) {
			getLogger().error("Problem uploading review to Gerrit", e);
		}
	}

	@Override
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		// A commit on a Gerrit branch qualifies unless its log entry's repository identifier
		// starts with "Finding blacklist uploads", so such commits never lead to a review.
		return GerritRepositoryConnection.isGerritBranch(commit.getBranchName())
				&& !StringUtils.startsWith(repositoryLogIndex.getEntry(commit).getRepositoryIdentifier(),
						"Finding blacklist uploads");
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// A log entry qualifies only when its repository identifier equals the identifier of some
		// Gerrit connector in the project configuration.
		return getGerritConnector(repositoryLogEntry.getRepositoryIdentifier()).isPresent();
	}

	@Override
	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		// get() succeeds only for identifiers that isRelevantLogEntry accepts; any other
		// identifier makes it throw NoSuchElementException.
		return getGerritConnector(repositoryIdentifier).get();
	}

	/** Return the Gerrit account credentials. */
	private Optional<ExternalCredentials> getGerritAccountCredentials(ConnectorConfiguration gerritConnector)
			throws StorageException {
		// The "Account" option is the key into the global credentials index; when that index has
		// no entry for it, the result below is an empty Optional.
		String accountId = gerritConnector.getOptionValue("Account");
		ExternalCredentialsIndex externalCredentialsIndex = IndexUtils.getGlobalPartition(rootStorageSystemProvider)
				.openGlobalIndex(ExternalCredentialsIndex.class, null);
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountId));
	}

	/** Return the authentication mode which is defined for the gerrit connector */
	private static ERestClientAuthenticationMode getRestClientAuthenticationMode(
			ConnectorConfiguration gerritConnector) {
		return ERestClientAuthenticationMode.fromId(gerritConnector.getOptionValue("Authentication Mode"));
	}

	/** Return the review label of the connector, or "Code-Review" if none is set. */
	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		String reviewLabel = gerritConnector.getOptionValue("Review Label");
		// Only a null option falls back to "Code-Review"; an empty string set on the connector is
		// returned unchanged.
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

	/** Return the Gerrit connector configuration with the given repository identifier. */
	private Optional<ConnectorConfiguration> getGerritConnector(String repositoryIdentifier) throws StorageException {
		List<ConnectorConfiguration> gerritConnectors = getAllGerritConnectors(metaIndex);
		// If several Gerrit connectors share the identifier, findAny may return any one of them.
		return gerritConnectors.stream()
				.filter(connector -> connector.getIdentifier().equals(repositoryIdentifier))
				.findAny();
	}

	/** Returns all connectors of type Gerrit for the given {@link MetaIndex} */
	public static List<ConnectorConfiguration> getAllGerritConnectors(MetaIndex projectMetaIndex)
			throws StorageException {
		ProjectConfiguration config = (ProjectConfiguration) projectMetaIndex.getValue(ProjectConfiguration.class);
		// Connectors are selected by the readable name of the GERRIT connector type, so the result
		// holds Gerrit connectors only.
		return config.getConnectorsByName(ERepositoryConnector.GERRIT.getReadableName());
	}
}
