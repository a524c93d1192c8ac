package com.melnevo.index.precommit;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Global limits on feature pre-commit.
 */
@AOptionCategory(category = EOptionCategory.LIMITS, orderingHint = 100)
public class PreCommitLimitsOption implements IOption {
	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "precommit.limit.options";

	/** The description of the option. */
	public static final String OPTION_DESCRIPTION = "Pre-Commit Limits";

	/** Maximum amount of files per pre-commit. */
	@AOptionFieldDescription(description = "Maximum number of files per pre-commit analysis")
	public int fileCount = 20;

	/** Maximum size of a file that can be contained in a pre-commit. */
	@AOptionFieldDescription(description = "Maximum size per file per pre-commit analysis"
			+ " (Size can be given with a unit (B, KB, KiB, GB, GiB). A size without unit is interpreted as bytes.)")
	public String fileSize = "1 MB";

	/** Minimum time between two pre-commit uploads. */
	@AOptionFieldDescription(description = "Minimum waiting time in seconds between two pre-commit analyses per user")
	public int timeLimit = 5;

	/**
	 * Returns a message for the first invalid limit, or null if all are valid. Zero passes every
	 * check; only negative values and unparsable sizes are rejected.
	 */
	public String validate() {
		if (fileCount < 0) {
			return "Maximum number of files per Pre-commit must be positive.";
		}
		try {
			// An unparsable size surfaces as NumberFormatException, caught below. A value like "1
			// MB" passes.
			if (FileSystemUtils.parseDataSize(fileSize) < 0) {
				return "Maximum size of files per Pre-commit must be positive.";
			}
		} catch(NumberFormatException e){
			return "Maximum size of files per Pre-commit is not a valid size.";
		}
		if (timeLimit < 0) {
			return "Minimum waiting time between Pre-commits per user must be positive.";
		}

		return null;
	}
}
