package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of processors that work on the commits added to the repository log: reads the
 * commits of the input delta with their log entries and hands them on.
 */
public abstract class RepositoryLogDeltaProcessorBase extends SolmeRioProcessorBase {

	/** The changed keys of the repository log. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "delta", description = "The delta of the repository log.")
	public KeyDelta logDelta;

	/** The repository log. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log.")
	public RepositoryLogIndex logIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(logDelta);
		try {
			processDelta(commits, logIndex.getEntries(commits));
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}

	/** Processes the given commits with their log entries (in the same order). */
	protected abstract void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries)
			throws SolmeRioException;
}
