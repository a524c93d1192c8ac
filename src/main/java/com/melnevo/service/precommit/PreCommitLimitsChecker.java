package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.precommit.PreCommitUserInfoIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Utility class for performing limit checks for pre-commit uploads. */
public class PreCommitLimitsChecker {

	/** Returns list of limit violation descriptions for the given upload data or empty list. */
	public static List<String> getLimitViolations(String currentUser, PreCommitUploadData uploadData,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		List<String> limitViolations = new ArrayList<>();

		ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		PreCommitLimitsOption limits = ServerOptionRegistry.getInstance().getServerOption(
				"precommit.limit.options", PreCommitLimitsOption.class, optionIndex);

		// Every check runs, so all violations are reported together instead of only the first.
		checkFileCountLimit(limitViolations, uploadData, limits);
		checkFileSizeLimit(limitViolations, uploadData, limits);
		checkTimeLimit(limitViolations, limits, currentUser, globalStorageSystem);

		return limitViolations;
	}

	/** Add a limit violation if the last use by the current user was too recent. */
	private static void checkTimeLimit(List<String> limitViolations, PreCommitLimitsOption limits, String currentUser,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {

		PreCommitUserInfoIndex preCommitUserInfoIndex = globalStorageSystem.openGlobalIndex(
				PreCommitUserInfoIndex.class, null);
		Long lastPreCommit = preCommitUserInfoIndex.getValue(currentUser);
		Long now = DateUtils.getNow().getTime();
		// The limit is configured in seconds, so 30 becomes 30000 ms. The product is an int, so
		// timeLimit must stay at or below 2147483.
		int timeLimitInMs = limits.timeLimit * 1000;
		if (lastPreCommit != null && now - lastPreCommit < timeLimitInMs) {
			limitViolations.add("Pre-Commit is limited to use every " + limits.timeLimit
					+ "s. You used it last time at " + DateUtils.getUiFormattedDateString(lastPreCommit));
		} else {
			// The timestamp is stored only when this check passes, so a rejected attempt does not
			// restart the wait. It is still stored when the count or size checks failed.
			preCommitUserInfoIndex.setValue(currentUser, now);
		}
	}

	/** Add a limit violation if any of the given files are too large. */
	private static void checkFileSizeLimit(List<String> limitViolations, PreCommitUploadData uploadData,
			PreCommitLimitsOption limits) {
		long maxFileSize = FileSystemUtils.parseDataSize(limits.fileSize);

		for (Map.Entry<String, String> fileWithContent : uploadData.getUniformPathToContentMap().entrySet()) {
			// We could make a better estimate here. This will be sufficient for now.
			int fileSize = fileWithContent.getValue().getBytes().length;
			if (fileSize > maxFileSize) {
				// Here kB means 1000 bytes, so 2500 bytes is shown as 2.5.
				limitViolations.add("File " + fileWithContent.getKey() + " is with " + (fileSize / 1000.0)
						+ " kB too large. The maximum allowed filesize is " + limits.fileSize + ".");
			}
		}
	}

	/** Add a limit violation if too many files are uploaded. */
	private static void checkFileCountLimit(List<String> limitViolations, PreCommitUploadData uploadData,
			PreCommitLimitsOption limits) {
		// Deletions count toward the limit too. For example, 3 deleted plus 4 uploaded files make
		// 7.
		int numberOfFiles = uploadData.getDeletedUniformPaths().size() + uploadData.getUniformPathToContentMap().size();
		if (numberOfFiles > limits.fileCount) {
			limitViolations.add("Too many files. This Pre-Commit contains " + numberOfFiles
					+ " files, but only " + limits.fileCount + " are allowed.");
		}
	}
}
