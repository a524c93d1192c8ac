package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Utilities that facilitate the usage of the {@link ExternalAnalysisResultIndex} */
public class ExternalAnalysisResultIndexUtils {

	@SuppressWarnings("deprecation")
	/* package */static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/**
	 * Does the same as {@link #copyCommit(ParentedCommitDescriptor, IStore, IStore, IncludeExcludeAntPatternSupport)}
	 * but includes all paths.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore) throws StorageException {
		return copyCommit(commitDescriptor, inputStore, outputStore, new IncludeExcludeAntPatternSupport());
	}

	/**
	 * Copies an external analysis result index commit from one store to another commit.
	 * 
	 * The input is read from the given store as the "HEAD" of the specified commit.
	 * 
	 * The output is written to the given output store under that commit. The first given parent is recorded as
	 * explicit parent.
	 * 
	 * Also, only those elements matching the include/exclude pattern are retained.
	 * 
	 * @return the created {@link ExternalAnalysisCommitInfo}.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore, IncludeExcludeAntPatternSupport includeExclude) throws StorageException {
		ExternalAnalysisResultIndex inputIndex = createInputIndex(commitDescriptor, inputStore);

		ExternalAnalysisCommitInfo commit = inputIndex.getCommitInfo();
		// Reading at the commit's timestamp could return the info of an earlier commit; copying
		// under the wrong commit must fail here.
		CCSMAssert.isTrue(commit.getCommit().equals(commitDescriptor),
				"Expected stored commit info to have exact same commit as the one used for access!");
		String partition = commit.getPartition();

		// An include/exclude support without patterns includes every path, which the
		// three-argument overload relies on.
		List<String> paths = CollectionUtils.filter(inputIndex.getAllElementPaths(partition),
				((IncludeExcludePatternSupportBase) includeExclude)::isIncluded);
		// Results are aligned with paths by position; storeElementResults pairs them by index.
		List<ExternalAnalysisResults> elementResults = inputIndex.getAnalysisResults(partition, paths);

		// The recording store captures every key written through it, so writeCommit can derive
		// this commit's delta.
		RecordingStore recordingStore = createRecordingOutputStore(commitDescriptor, outputStore);
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);

		storeElementResults(partition, paths, elementResults, resultIndex);

		return writeCommit(commit, recordingStore, resultIndex);
	}

	/** Creates an input index at the right head revision. */
	private static ExternalAnalysisResultIndex createInputIndex(CommitDescriptor commitDescriptor, IStore inputStore)
			throws StorageException {
		// Reads the index state as of the commit's timestamp on its branch.
		IStore historizedInputStore = HistoryAccessOption
				.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp())
				.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new ExternalAnalysisResultIndex(historizedInputStore);
	}

	/**
	 * Creates an output store that records the deltas made to a store at the right head revision and has the right
	 * parent set.
	 */
	private static RecordingStore createRecordingOutputStore(ParentedCommitDescriptor commitDescriptor,
			IStore outputStore) throws StorageException {
		// Reads from the output head and writes at the commit's timestamp. Only the first parent
		// is recorded; with no parents none is set.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadWriteTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		if (!commitDescriptor.getParentCommits().isEmpty()) {
			CommitDescriptor parentCommit = commitDescriptor.getParentCommits().get(0);
			historyAccessOption.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		IStore historizedOutputStore = historyAccessOption.createStore(outputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new RecordingStore(historizedOutputStore);
	}

	/** Stores all element results into the given result index. */
	private static void storeElementResults(String partition, List<String> allPaths,
			List<ExternalAnalysisResults> elementResults, ExternalAnalysisResultIndex resultIndex)
			throws StorageException {
		// Paths in the output head that are missing from the filtered input are deleted, so the
		// output holds exactly the included input paths.
		Set<String> pathsToRemove = new HashSet<String>(resultIndex.getAllElementPaths(partition));
		pathsToRemove.removeAll(allPaths);
		resultIndex.removeElementResults(partition, new ArrayList<String>(pathsToRemove));

		PairList<String, ExternalAnalysisResults> pathToResultValues = new PairList<String, ExternalAnalysisResults>();
		// elementResults must have at least as many entries as allPaths, in the same order.
		for (int i = 0; i < allPaths.size(); i++) {
			ExternalAnalysisResults elementResult = elementResults.get(i);
			// The timestamp reset below is applied to a new result built from the input one.
			ExternalAnalysisResults newResult = new ExternalAnalysisResults();
			newResult.addAll(elementResult);
			removeAnalysisTimestamp(newResult);
			pathToResultValues.add(allPaths.get(i), newResult);
		}
		resultIndex.setAnalysisResults(partition, pathToResultValues);
	}

	/** Writes a commit info including the commit info and computes the correct delta. */
	private static ExternalAnalysisCommitInfo writeCommit(ExternalAnalysisCommitInfo commit,
			RecordingStore recordingStore, ExternalAnalysisResultIndex resultIndex) throws StorageException {
		// The delta is taken before the commit info is written, so the commit info key is not part
		// of it.
		KeyDelta delta = IntegrateImportedAnalysisResultsTrigger.stripPartitionPrefix(recordingStore.obtainDelta(),
				commit.getPartition());
		ExternalAnalysisCommitInfo outputCommit = new ExternalAnalysisCommitInfo(commit, delta);
		resultIndex.setCommitInfo(outputCommit);
		return outputCommit;
	}

	/*
	 * Sets the analysis timestamp of each child finding to 1 so that the copied findings do not keep their original
	 * analysis timestamps.
	 */
	private static void removeAnalysisTimestamp(ExternalAnalysisResults externalAnalysisResults) {
		for (ExternalAnalysisResultFindings findings : externalAnalysisResults
				.getByType(ExternalAnalysisResultFindings.class)) {
			for (IndexFinding finding : findings.getData()) {
				finding.setAnalysisTimestamp(1L);
			}
		}
	}
}
