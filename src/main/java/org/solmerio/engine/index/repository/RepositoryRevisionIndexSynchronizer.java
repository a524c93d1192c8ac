/*
 * Maps each revision, paired with its repository identifier, to the commit it was processed in,
 * and writes these pairs into the revision index once per delta. The log entries and commits
 * arrive as parallel lists, so commits.get(i) must be the commit of logEntries.get(i).
 */
package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes from a log entry index to an index mapping from revision to
 * timestamps.
 */
@ASolmeRioProcessor(description = "Synchronizes from a log entry index to an index mapping from revision ID"
		+ " to timestamps.")
public class RepositoryRevisionIndexSynchronizer extends RepositoryLogDeltaProcessorBase {

	/** The index mapping the revisions to timestamps. */
	@ASolmeRioFieldParameter(parameter = "revisions", attribute = "rw-index", description = "The index for mapping revisions to timestamps.")
	public RepositoryRevisionIndex revisionIndex;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries)
			throws SolmeRioException {

        // The key pairs revision with repository, so one revision seen in two repositories yields
        // two separate entries.
        PairList<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> values = new PairList<>();
		// Indexing by position keeps each entry aligned with the commit at the same index.
		for (int i = 0; i < logEntries.size(); i++) {
			RepositoryLogEntry entry = logEntries.get(i);

			CCSMAssert.isNotNull(entry, "Entry missing from log entry, although key was present in the delta!");

            values.add(new RepositoryRevisionIndex.RevisionAndRepository(entry.getRevision(),
                    entry.getRepositoryIdentifier()), commits.get(i));
		}

		// All pairs are stored in one call, only after every entry has passed the null check.
		revisionIndex.addValues(values);
	}

}
