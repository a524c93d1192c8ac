/*
 * Applies uploaded finding blacklist commits to the branched blacklist index and records them in
 * the repository log. The commit tree and its delta come in through setCommitTreeAndDelta, and the
 * base class reads the staging commits through the store, commit tree and staging index returned
 * by the hooks at the end. processCommitsForNodes first calls collectAllEvents, which writes each
 * usable event into the blacklist index and returns those events. It then builds one log entry and
 * its file entries under the artificial commit for the current commit.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads blacklist commits and persists them into the respective index.
 */
@ASolmeRioProcessor(description = "Reads blacklist commits and persists them into the respective index.")
public class FindingBlacklistChangePersister extends ExternalUploadPersisterBase<FindingBlacklistCommit> {

	/** The staging index to read commits */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-staging", attribute = "raw-store")
	public IStore findingBlacklistStagingIndexRawStore;

	/** The finding blacklist index */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "rw-index")
	public FindingBlacklistIndex blacklistIndex;

	/** The commit tree index */
	private CommitTreeIndex commitTreeIndex;

	/** The tracked finding by id index */
	@ASolmeRioFieldParameter(parameter = "tracked-findings-by-id", attribute = "r-prev-index")
	public TrackedFindingsByIdIndex trackedFindingsById;

	/**
	 * Sets the {@link CommitTreeIndex}.
	 */
	@ASolmeRioParameter(name = "finding-blacklist-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(
			@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// An empty commit tree delta fails the assertion, so the processor must only be scheduled
		// when blacklist commits exist. Apart from this check the delta is not used.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");
		// Kept for getCommitTreeIndex, which the base class uses to reach the commit tree.
		this.commitTreeIndex = commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// Besides returning the events, this call already updates the blacklist index, so the
		// index changes even if no log entry follows.
		Set<FindingBlacklistEvent> allEvents = collectAllEvents(commitTreeNodes);

		// Every event was skipped because its finding is unknown, or there were no events, so no
		// log entry is written.
		if (allEvents.isEmpty()) {
			// In this case nothing has changed from the last set of blacklisting commits
			return;
		}

		// Any event may be picked. Its text is the message only for a single event, but its user
		// becomes the author even when several events, possibly from different users, are merged.
		FindingBlacklistEvent event = CollectionUtils.getAny(allEvents);
		String commitMessage = event.toString();
		if (allEvents.size() > 1) {
			commitMessage = getMultiBlacklistCommitMessage(allEvents);
		}

		// Events with a null or empty path are left out. Duplicates stay in the list, so two
		// events on x.java yield [x.java, x.java].
		List<String> uniformPaths = allEvents.stream()
				.map(FindingBlacklistEvent::getUniformPath)
				.filter(path -> !StringUtils.isEmpty(path))
				.collect(Collectors.toList());

		CommitDescriptor artificialCommitDescriptor = ExternalUploadUtils
				.resolveNormalToArtificialBranchName(currentCommit, defaultBranchName);
		// The distinct path count is the only nonzero count given, so [x.java, x.java, y.java]
		// passes 2.
		writeRepositoryLogEntry(artificialCommitDescriptor, FindingBlacklistChangeRetriever.FINDING_BLACKLISTING_PREFIX,
				commitMessage, event.getUser(),
				0,
				(int) uniformPaths.stream().distinct().count(),
				0);
		writeRepositoryLogFileEntries(artificialCommitDescriptor, uniformPaths, Collections.emptyList());
	}

	/**
	 * Collects the blacklisting events of the given nodes whose findings are known and applies them to the blacklist
	 * index.
	 */
	private Set<FindingBlacklistEvent> collectAllEvents(List<ICommitTreeNode> commitTreeNodes)
			throws StorageException, SolmeRioException {
		// Events are added and applied in node order, so when several events touch the same
		// finding, the last one wins in the index.
		Set<FindingBlacklistEvent> allEvents = new HashSet<>();

		for (ICommitTreeNode node : commitTreeNodes) {
			FindingBlacklistCommit blacklistCommit = getExternalUploadIndex(node).getCommitInfo();
			for (FindingBlacklistEvent blacklistEvent : blacklistCommit.getBlacklistEvents()) {
				String blacklistFindingId = blacklistEvent.getFindingId();
				// The lookup uses the previous state of the tracked-findings-by-ID index. An event
				// for a finding missing there is logged and skipped: it is neither applied to the
				// blacklist index nor returned.
				if (trackedFindingsById.getValue(blacklistFindingId) == null) {
					getLogger().warn("Finding (" + blacklistFindingId + ") was blacklisted, but Melnevo was not"
							+ " able to find it again. Maybe the project configuration has changed.");
					continue;
				} else {
					allEvents.add(blacklistEvent);
				}
				switch (blacklistEvent.getType()) {
				case ADD:
					// ADD events built by createAddedEvent assert that the info is not null, so
					// get() finds a value for them.
					FindingBlacklistInfo blacklistInfo = blacklistEvent.getBlacklistInfo().get();
					blacklistIndex.setValue(blacklistFindingId, blacklistInfo);
					break;
				case REMOVE:
					blacklistIndex.removeValue(blacklistFindingId);
					break;
				default:
					// A type other than ADD or REMOVE aborts the whole run, including any events
					// not yet processed.
					throw new SolmeRioException("Unknown blacklist event type");
				}
			}
		}
		return allEvents;
	}

	/**
	 * Return a human-readable summary of the given events.
	 */
	private static String getMultiBlacklistCommitMessage(Set<FindingBlacklistEvent> blacklistEvents) {

		// Counts events per type. Three additions and one removal give ADD=3 and REMOVE=1.
		CounterSet<EFindingBlacklistUpdateType> counter = new CounterSet<>();
		for (FindingBlacklistEvent event : blacklistEvents) {
			counter.inc(event.getType());
		}

		StringBuilder builder = new StringBuilder("Findings blacklist state changed: ");
		for (EFindingBlacklistUpdateType type : counter.getKeys()) {
			int findingsCount = counter.getValue(type);
			// The message text comes from the type and may depend on the count. Each part ends
			// with a space, so the result has a trailing space.
			builder.append(findingsCount + " " + type.getMessage(findingsCount) + " ");
		}

		return builder.toString();
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getExternalUploadRawStore() {
		// The base class reads the uploaded blacklist commits from this staging raw store.
		return findingBlacklistStagingIndexRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		// Matches the identifier that FindingBlacklistChangeRetriever uses for the same uploads.
		return "Finding blacklist uploads";
	}

	/** {@inheritDoc} */
	@Override
	protected FindingBlacklistStagingIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		// Wraps a store positioned at one branch commit, so each commit's blacklist upload is read
		// through its own staging index.
		return new FindingBlacklistStagingIndex(store);
	}
}
