package com.melnevo.index.architecture.external;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Does cleanup work for {@link ArchitectureUploadAnalysisStateIndex} after the
 * revisions of a job have been processed.
 */
@ASolmeRioProcessor(description = "Updates the architecture upload state index.")
public class ArchitectureUploadStateCleanupTrigger extends PostRevisionAnalysisTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Runs once all revisions of the job are processed. It drops state entries up to and
		// including the job's scheduling commit.
		ArchitectureUploadAnalysisStateIndex stateIndex = openIndexInProject(ArchitectureUploadAnalysisStateIndex.class);
		stateIndex.removeAllEntriesBeforeOrAt(jobDescriptor.getSchedulingCommit());
	}

}
