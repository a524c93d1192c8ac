/*
 * Shared base for Gerrit trigger blocks: the processing framework fills its public fields from
 * block parameters, where attributes such as "r-index", "r-global" and "raw-store" bind indexes
 * and stores, and the others carry text or flags written by the descriptor's buildTrigger.
 * Subclasses read these fields and use two helpers. getAccountCredentials turns the stored account
 * identifier into credentials through the external credentials index. getTrackedFindingsByIdIndex
 * wraps the raw tracked-findings store as a typed index on a branch head. Both helpers read
 * injected fields, so those fields must be set before either helper is called.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class for Gerrit-related trigger blocks.
 */
public abstract class GerritTriggerBase extends SolmeRioProcessorBase {

	@ASolmeRioFieldParameter(parameter = "analysis-progress", attribute = "r-index", description = "The analysis progress index.")
	public AnalysisProgressIndex analysisProgressIndex;

	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	@ASolmeRioFieldParameter(parameter = "projectname", attribute = "autowired", description = "The name of the project")
	public String projectName;

	@ASolmeRioFieldParameter(parameter = "finding-churn-list", attribute = "r-index", description = "The finding churn list index.")
	public FindingChurnListIndex findingChurnListIndex;

	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "r-index", description = "The finding blacklist index.")
	public FindingBlacklistIndex findingBlacklistIndex;

	/**
	 * Kept as a raw store so that getTrackedFindingsByIdIndex can wrap it for each branch with the
	 * TrackedFindingsByIdIndex schema.
	 */
	@ASolmeRioFieldParameter(parameter = "tracked-findings-by-id", attribute = "raw-store", description = "Tracked findings by ID")
	public IStore trackedFindingsByIdRawStore;

	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index.")
	public ServerOptionIndex serverOptionIndex;

	/**
	 * getAccountCredentials reads this index, so it must be bound before any credentials are
	 * requested.
	 */
	@ASolmeRioFieldParameter(parameter = ExternalCredentialsIndex.INDEX_NAME, attribute = "r-global", description = "The external credentials index.")
	public ExternalCredentialsIndex externalCredentialsIndex;

	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log index.")
	public RepositoryLogIndex repositoryLogIndex;

	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "r-index", description = "The repository log file index.")
	public RepositoryLogFileIndex repositoryLogFileIndex;

	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "raw-store", description = "The raw ElementHistoryIndex store")
	public IStore rawElementHistoryStore;

	/**
	 * Filled from the "true" or "false" text that the descriptor writes with Boolean.toString.
	 */
	@ASolmeRioFieldParameter(parameter = "ignore-yellow-findings-for-votes", attribute = "enabled", description = "Whether yellow findings should be ignored when voting")
	public boolean isIgnoreYellowFindingsForVotesEnabled;
	
	/**
	 * The matching flag for review comments, filled from the same kind of boolean text.
	 */
	@ASolmeRioFieldParameter(parameter = "ignore-yellow-findings-for-comments", attribute = "enabled", description = "Whether yellow findings should be ignored when commenting")
	public boolean isIgnoreYellowFindingsForCommentsEnabled;
	
	/**
	 * Written by buildTrigger from the descriptor's detailedLineCommentsEnabled.
	 */
	@ASolmeRioFieldParameter(parameter = "detailed-line-comments", attribute = "enabled", description = "Whether detailed line comments are enabled")
	public boolean isDetailedLineCommentsEnabled;

	/**
	 * Receives the descriptor's review label option, which is "Code-Review" unless configured
	 * otherwise.
	 */
	@ASolmeRioFieldParameter(parameter = "review", attribute = "label", description = "The review label")
	public String reviewLabel;

	/**
	 * Holds the enum's toString text rather than the enum itself, so it must be mapped back to an
	 * ERestClientAuthenticationMode value wherever the mode is needed.
	 */
	@ASolmeRioFieldParameter(parameter = "rest-client-authentication", attribute = "mode", description = "The name of the REST client authentication mode")
	public String restClientAuthenticationModeName;

	/**
	 * An identifier, not the credentials; getAccountCredentials resolves it through
	 * externalCredentialsIndex.
	 */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials", description = "Account authentification")
	public String accountIdentifier;
	
	/**
	 * Retrieves the {@link AccountCredentialsOption} object corresponding to the
	 * {@link #accountIdentifier} from the {@link ExternalCredentialsIndex}. In case of an
	 * exception, converts it to an {@link SolmeRioException} and throws it.
	 */
	protected AccountCredentialsOption getAccountCredentials() throws SolmeRioException {
		// A RepositoryException is rethrown as SolmeRioException, keeping its message and cause.
		try {
			// The lookup is delegated to the connector base's static helper, so triggers and
			// connectors turn an identifier into credentials the same way.
			return AccountBasedRepositoryConnectorBase.getAccountCredentials(accountIdentifier,
					externalCredentialsIndex);
		} catch (RepositoryException exception) {
			throw new SolmeRioException(exception.getMessage(), exception);
		}
	}
	
	/**
	 * Returns access to the {@link TrackedFindingsByIdIndex}
	 */
	protected TrackedFindingsByIdIndex getTrackedFindingsByIdIndex(String branchName) throws StorageException {
		// Access is bound to the head of branchName, so each branch gets its own view of the one
		// raw store.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(branchName);
		// Each call builds a new history access and a new index wrapper over the same raw store,
		// and nothing is cached between calls.
		return new TrackedFindingsByIdIndex(historyAccess.createStore(trackedFindingsByIdRawStore,
				new SchemaEntry(TrackedFindingsByIdIndex.class)));
	}

	
}
