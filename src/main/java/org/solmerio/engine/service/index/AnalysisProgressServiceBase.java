package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/** Base class of services reporting the analysis progress of projects. */
public abstract class AnalysisProgressServiceBase extends SolmeRioServiceBase {

	/**
	 * Returns the progress of the commits under analysis, each with its
	 * repository log entry.
	 */
	protected static List<AnalysisProgressDescriptor> createProgressDescriptors(AnalysisProgressIndex progressIndex,
			RepositoryLogIndex logIndex) throws StorageException {
		// Descriptors follow the order of this list; an empty list gives an empty answer.
		List<RevisionAnalysisProgress> progress = progressIndex.getProgress();
		List<CommitDescriptor> commits = new ArrayList<>();
		for (RevisionAnalysisProgress commitProgress : progress) {
			commits.add(commitProgress.getCommit());
		}
		// One batch lookup for all commits; the loop below pairs by position, so getEntries must
		// return one entry per commit in the same order, or get(i) throws
		// IndexOutOfBoundsException.
		List<RepositoryLogEntry> logEntries = logIndex.getEntries(commits);
		List<AnalysisProgressDescriptor> descriptors = new ArrayList<>();
		for (int i = 0; i < progress.size(); i++) {
			descriptors.add(new AnalysisProgressDescriptor(progress.get(i), logEntries.get(i)));
		}
		return descriptors;
	}
}
