/*
 * Keeps the architecture reference index and the indexes that depend on it in step with changes to
 * architecture files. process first narrows the content delta to paths ending in .architecture.
 * Deleted paths are removed from both findings partitions, the assessment index, the reference
 * index and the upload analysis state. Added or changed paths are then stamped with the current
 * commit's timestamp in the reference index, always after the deletions have been handled within
 * the same call.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Synchronizes the {@link ArchitectureReferenceIndex} based on content changes of architecture files. */
@ASolmeRioProcessor(description = "Synchronizes the ArchitectureReferenceIndex based on content changes of architecture files.")
public class ArchitectureReferenceContentSynchronizer extends SolmeRioProcessorBase {

	/** The file extension for architecture files. */
	public static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** The index to synchronize to. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureIndex;

	/** The index holding the assessments */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "rw-index", optional = false, description = "The index holding the assessments")
	public ArchitectureAssessmentIndex assessmentIndex;

	/** The findings index holding the violation findings. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index holding the violations.")
	public FindingsIndex findingsIndex;

	/** The architecture upload analysis state index. */
	@ASolmeRioFieldParameter(parameter = "architecture-upload-state", attribute = "rw-index", description = "The analysis state index to delete analyses-in-progress from.")
	public ArchitectureUploadAnalysisStateIndex analysisStateIndex;

	/** The delta */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The delta.")
	public KeyDelta changes;

	/** The current commit */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> deletedArchitectures = filterKeys(changes.getDeletedKeysAsStrings());
		if (!deletedArchitectures.isEmpty()) {
			// Violation findings are removed from the default partition, and orphan findings from
			// their own partition, so both kinds disappear for a deleted architecture file.
			findingsIndex.removeFindings(deletedArchitectures);
			findingsIndex.removeFindings(IndexBasedArchitectureAnalysis.ARCHITECTURE_ORPHANS_FINDINGS_PARTITION,
					deletedArchitectures);
			assessmentIndex.removeValues(deletedArchitectures);
			architectureIndex.removeValues(deletedArchitectures);
			analysisStateIndex.removeValuesAndPredecessors(deletedArchitectures, commit);
		}

		// Each added or changed architecture path is paired with the current commit's timestamp,
		// and all pairs are written in one batch.
		PairList<String, Long> values = new PairList<>();
		for (String architecturePath : filterKeys(changes.getAddedOrChangedKeysAsStrings())) {
			values.add(architecturePath, commit.getTimestamp());
		}
		// An empty batch is not written, for example when the delta only touched files that are
		// not architecture files.
		if (!values.isEmpty()) {
			architectureIndex.setValues(values);
		}
		return null;
	}

	/**
	 * Removes all paths from the delta list that are not relevant to the architecture reference index.
	 */
	private static List<String> filterKeys(List<String> keys) {
		// Keeps only keys with the .architecture suffix: src/app.architecture stays and
		// src/App.java is dropped. An empty input gives an empty list, which skips both blocks in
		// process.
		return StringUtils.filterBySuffix(ARCHITECTURE_FILE_EXTENSION, keys);
	}
}
