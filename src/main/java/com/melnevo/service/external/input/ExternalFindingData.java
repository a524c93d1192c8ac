package com.melnevo.service.external.input;

import javax.annotation.Nullable;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A single uploaded external finding. Used by {@link ExternalFindingFileData} to parse the uploaded payload.
 */
class ExternalFindingData {

	/** The finding type id. */
	private String findingTypeId;

	/** The message. */
	private String message;

	/** The assessment used for the finding. The default (if not specified) is yellow. */
	@Nullable
	private ETrafficLightColor assessment = null;

	/** The start offset within the file content. This is optional. */
	@Nullable
	private Integer startOffset = null;

	/** The end offset within the file content. This is optional. */
	@Nullable
	private Integer endOffset = null;

	/** The start line. This is optional. */
	@Nullable
	private Integer startLine = null;

	/** The end line. This is optional. */
	@Nullable
	private Integer endLine = null;

	/** The optional identifier of the finding. */
	@Nullable
	private String identifier;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Embedded in the validation messages below. The identifier is not included.
		return "ExternalFindingData [findingTypeId=" + findingTypeId + ", message=" + message + ", assessment="
				+ assessment + ", startOffset=" + startOffset + ", endOffset=" + endOffset + ", startLine=" + startLine
				+ ", endLine=" + endLine + "]";
	}

	/** The finding type id. */
	public String getFindingTypeId() {
		return findingTypeId;
	}

	/** The message to display for the finding. */
	public String getMessage() {
		return message;
	}

	/** The assessment of the finding. The default is yellow */
	public ETrafficLightColor getAssessment() {
		// A finding whose assessment is missing from the payload counts as yellow.
		if (assessment == null) {
			return ETrafficLightColor.YELLOW;
		}
		return assessment;
	}

	/**
	 * The start offset of the finding within the file, or `null`. This must be non-null when {@link #getEndOffset()}
	 * is present too.
	 */
	public Integer getStartOffset() {
		return startOffset;
	}

	/**
	 * The end offset of the finding within the file, or `null`. This must be non-null when {@link #getStartOffset()}
	 * is present too.
	 */
	public Integer getEndOffset() {
		return endOffset;
	}

	/** The start line of the finding within the file, or `null`. */
	public Integer getStartLine() {
		return startLine;
	}

	/** The end line of the finding within the file, or `null`. */
	public Integer getEndLine() {
		return endLine;
	}

	/** The identifier of the finding or `null`. */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Makes sure that all requirements are met or throws a {@link BadRequestException}.
	 *
	 * @throws BadRequestException if any of the required fields are missing ({@link #findingTypeId}, {@link #message},
	 *         startOffset/endOffset).
	 */
	public void validate() throws BadRequestException {
		// StringUtils.isEmpty treats both null and "" as missing.
		if (StringUtils.isEmpty(findingTypeId)) {
			throw new BadRequestException("The finding's attribute findingTypeId may not be empty/null! (" + toString()
					+ ")");
		}

		if (StringUtils.isEmpty(message)) {
			throw new BadRequestException("The finding's message may not be empty! (" + toString() + ")");
		}

		// Offsets are all or nothing: both present or both null. Their values and their order are
		// not checked here.
		if (startOffset == null && endOffset != null || startOffset != null && endOffset == null) {
			throw new BadRequestException("When using finding offsets, both need to be non-null! (" + toString() + ")");
		}

		// Must not check startLine/endLine, as they are optional
	}
}
