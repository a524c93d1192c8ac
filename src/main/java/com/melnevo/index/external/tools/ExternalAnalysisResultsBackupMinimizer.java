/*
 * Copies the external analysis result store one branch and one commit at a time into an output
 * store. A commit is dropped if its partition or exact timestamp is ignored, or if its timestamp
 * falls outside the inclusive window from startTimestamp to endTimestamp. Element paths inside
 * kept commits are filtered through the include/exclude ANT patterns. Each kept commit is
 * re-parented onto the last commit copied on its branch, so skipped commits leave no dangling
 * parent in the output. The option setters fill the filters that minimizeStore reads, so they have
 * to run before it. Progress goes to standard output.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.options.AOption;

/**
 * ETL job that copies the external analysis results.
 */
public class ExternalAnalysisResultsBackupMinimizer extends ExternalUploadMinimizerBase {
	
	/**
	 * Used to open the input store as of each commit's timestamp so its commit info can be read
	 * before deciding whether to copy.
	 */
	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(ExternalAnalysisResultIndex.class);
	
	/** Ignored time stamps. */
	private final Set<Long> ignoredTimestamps = new HashSet<>();
	
	/** Ignored partitions. */
	private final Set<String> ignoredPartitions = new HashSet<>();

	/** Include/Exclude settings. */
	private final IncludeExcludeAntPatternSupport includeExclude = new IncludeExcludeAntPatternSupport();
	
	/** The first commit timestamp to include. */
	private long startTimestamp = 0;
	
	/** {@inheritDoc} */
	@Override
	protected String getChangedStoreName() {
		return "external-analysis-results";
	}
	
	@Override
	protected void minimizeStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			List<ParentedCommitDescriptor> commits = entry.getValue();

			// Only used in the progress line.
			int count = 0;
			// Reset for every branch, and null until a commit of that branch has been copied;
			// fixParentCommits treats null as "no parent".
			ParentedCommitDescriptor lastAddedCommitDescriptor = null;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				System.out.println("  Commit " + ++count + " of " + commits.size() + " (branch: " + entry.getKey() + ")");

				// Reads the index as of this commit's timestamp only to get its commit info for
				// filtering; copyCommit opens its own view of the input store.
				ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp())
								.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));
				ExternalAnalysisCommitInfo commit = index.getCommitInfo();

				// A skipped commit does not update lastAddedCommitDescriptor, which is what lets
				// the next kept commit be re-parented past it.
				if (!isIncluded(commit)) {
					System.out.println("    Skipping ignored commit: " + commit.getCommit());
					continue;
				}

				// Example: commits A, B, C with B ignored; C's parent is B, which is not the last
				// added A, so C is copied with A as its parent.
				commitDescriptor = fixParentCommits(lastAddedCommitDescriptor, commitDescriptor);

				printlnCommit("in:  ", commit);

				lastAddedCommitDescriptor = commitDescriptor;

				// Prints the commit info written to the output, whose file delta comes from the
				// recorded writes.
				printlnCommit("out: ", ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor,
						inputStore, outputStore, includeExclude));
			}
		}
	}
	
	/**
	 * If the first parent is not the last added commit, creates a new ParentedCommitDescriptor whose parent is the last
	 * added commit, or which has no parent if no commit was added yet.
	 */
	private static ParentedCommitDescriptor fixParentCommits(ParentedCommitDescriptor lastAddedCommitDescriptor, ParentedCommitDescriptor commitDescriptor)
			throws AssertionError {
		CommitDescriptor parentCommit = commitDescriptor.getFirstParentCommit();
		// External commits are expected to have at most one parent; more than one fails this
		// assertion.
		CCSMAssert.isTrue(commitDescriptor.getParentCommits().size() <= 1,
				"did not expect more than one parent in an external commit.");
		// A commit with no parent is returned unchanged, even when an earlier commit was already
		// added.
		if (parentCommit != null && !parentCommit.equals(lastAddedCommitDescriptor)) {
			if (lastAddedCommitDescriptor == null) {
				// The first kept commit of a branch loses its parent, because none of its history
				// was copied.
				return new ParentedCommitDescriptor(commitDescriptor, Collections.emptyList());
			}
			return new ParentedCommitDescriptor(commitDescriptor,
					Arrays.asList(new CommitDescriptor[] { lastAddedCommitDescriptor }));
		}
		return commitDescriptor;
	}
	
	/** Prints the given commit info with the given prefix. */
	private static void printlnCommit(String prefix, ExternalAnalysisCommitInfo commit) {
		// Shows timestamp, readable date, partition, and the numbers of added-or-changed and
		// deleted keys in the file delta.
		System.out.println(
				"    " + prefix + commit.getTimestamp() + " (" + new Date(commit.getTimestamp()) + "): " + commit.getPartition()
						+ ", +" + commit.getFileDelta().getAddedOrChangedKeys().size() + ", -"
						+ commit.getFileDelta().getDeletedKeys().size());
	}
	
	/** Returns whether the given commit is included. */
	private boolean isIncluded(ExternalAnalysisCommitInfo commit) {
		if (ignoredPartitions.contains(commit.getPartition())) {
			return false;
		}

		long timestamp = commit.getTimestamp();
		// Both bounds are inclusive: with start 100 and end 200, timestamp 200 is kept and 201 is
		// dropped. Ignored timestamps must match exactly.
		return !ignoredTimestamps.contains(timestamp) && timestamp >= startTimestamp && timestamp <= endTimestamp;
	}
	
	/** Sets the start time stamp (inclusive) */
	@AOption(shortName = 's', longName = "start", description = "The timestamp to start from.")
	public void setStartTimestamp(long timestamp) {
		// Zero stands for "not set", so a second call after a nonzero start exits through
		// exitIfFalse.
		exitIfFalse(startTimestamp == 0, "May only set start timestamp once!");
		startTimestamp = timestamp;
	}

	/** Adds a time stamp to ignore. */
	@AOption(shortName = 'i', longName = "ignore", description = "Adds a timestamp to be ignored.")
	public void addIgnoredTimestamp(long timestamp) {
		// Set semantics make repeated options harmless.
		ignoredTimestamps.add(timestamp);
	}

	/** Adds a partition to ignore. */
	@AOption(shortName = 'p', longName = "partition", description = "Adds a partition to be ignored.")
	public void addIgnoredPartition(String partition) {
		ignoredPartitions.add(partition);
	}

	/** Adds a path include pattern. */
	@AOption(shortName = 'n', longName = "include", description = "Adds a path include ANT pattern.")
	public void addIncludeAntPattern(String pattern) {
		// Patterns are applied in copyCommit to every element path of each kept commit.
		includeExclude.addIncludePattern(pattern);
	}

	/** Adds a path exclude pattern. */
	@AOption(shortName = 'x', longName = "exclude", description = "Adds a path exclude ANT pattern.")
	public void addExcludeAndPattern(String pattern) {
		includeExclude.addExcludePattern(pattern);
	}
}
