package com.melnevo.service.external.input;

import javax.annotation.Nullable;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The uploaded findings for a single file.
 */
@SuppressWarnings("unused")
class ExternalFindingFileData {

	/**
	 * Findings for this file. May be `null`.
	 */
	private ExternalFindingData[] findings;

	/**
	 * Relative path to the file the findings reference. This is always needed.
	 */

	private String path;

	/**
	 * Optional content of the file.
	 */
	@Nullable
	private String content;

	/** Checks that the required params are present. Also calls {@link ExternalFindingData#validate()}. */
	public void validate() throws BadRequestException {
		// The path is checked first, so a missing path is reported even if some findings are
		// invalid.
		if (StringUtils.isEmpty(getPath())) {
			throw new BadRequestException("The finding path may not be empty/null!");
		}
		// Stops at the first invalid finding. Null findings validate without any iteration.
		for (ExternalFindingData finding : getFindings()) {
			finding.validate();
		}
	}

	/** Gets {@link #findings} and disambiguates `null`. */
	public ExternalFindingData[] getFindings() {
		// Callers can iterate the result without a null check.
		if (findings == null) {
			return new ExternalFindingData[0];
		}
		return findings;
	}

	public String getPath() {
		return path;
	}

	public String getContent() {
		return content;
	}

}
