package com.melnevo.index.external.input;

import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;
import com.melnevo.index.utils.ExternalUploadUtils;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;

/** Trigger deleting external analysis results. */
public class DeleteExternalAnalysisResultTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		CommitDescriptor deleteCommit = jobDescriptor.getSchedulingCommit();
		ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
				rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()));

		getLogger().warn("Explicit removal of external analysis results scheduled by user for commit " + deleteCommit);

		// A rollback is only scheduled when a commit was actually removed; a failed delete only
		// logs an error.
		if (!couldDeleteExistingCommit(modifier, deleteCommit)) {
			getLogger().error("Attempted to delete non-existing commit " + deleteCommit);
		} else {
			modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(),
					IndexUtils.getGlobalPartition(rootStorageSystemProvider));
		}
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// The deletion runs fully isolated from other triggers, with priority.
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/**
	 * Tries to delete a commit using its resolved artificial branch name. If
	 * that fails and the commit is on the default branch, falls back to
	 * deleting the commit with its normal branch name and logs a warning.
	 */
	private boolean couldDeleteExistingCommit(ExternalAnalysisResultsIndexModifier modifier,
			CommitDescriptor deleteCommit) throws StorageException {
		String defaultBranchName = getDefaultBranchName();
		// The artificial-branch form of the commit is tried first. The plain commit is only tried
		// as a fallback below.
		CommitDescriptor resolvedDeleteCommit = ExternalUploadUtils.resolveNormalToArtificialBranchName(deleteCommit,
				defaultBranchName);
		if (modifier.deleteExistingCommit(resolvedDeleteCommit)) {
			return true;
		}

		// fall-back: only try if we are on default branch
		if (!deleteCommit.getBranchName().equals(defaultBranchName)) {
			return false;
		}

		getLogger().warn("Attempting to delete inconsistent commit " + deleteCommit);
		return modifier.deleteExistingCommit(deleteCommit);
	}
}
