package com.melnevo.index.repository.git.gerrit.data;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * CommentInput entity in the Gerrit REST API. More documentation can be found here:
 * https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#comment-input
 */
public class CommentInput {

	/**
	 * The path is also the key by which ReviewInput groups comments into one list per file.
	 */
	private final String path;

	private final String message;

	private final CommentRange range;

	private final boolean unresolved;

	public CommentInput(String path, String message, CommentRange range, boolean unresolved) {
		this.path = path;
		this.message = message;
		this.range = range;
		this.unresolved = unresolved;
	}

	/**
	 * Comments built from a finding are always marked unresolved.
	 */
	public CommentInput(TrackedFinding finding, String findingsDetailLink) {
		this(finding.getLocation().getUniformPath(), createMessage(finding, findingsDetailLink),
				createCommentRange(finding), true);
	}

	/** Creates a {@link CommentRange} for the given {@link TrackedFinding}. */
	public static CommentRange createCommentRange(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textLocation = (TextRegionLocation) location;
			// A finding with sibling locations gets its full line span. Any other text finding
			// marks only its start line.
			if (!finding.getSiblingLocations().isEmpty()) {
				return new CommentRange(textLocation);
			}
			return new CommentRange(textLocation.getRawStartLine());
		} else {
			// Locations without a text region are anchored at line 1.
			return new CommentRange(1);
		}
	}

	/** Creates a message for the given {@link TrackedFinding}, followed by the findings detail link. */
	public static String createMessage(TrackedFinding finding, String findingsDetailLink) {
		StringBuilder sb = new StringBuilder();
		String truncatedMessage = finding.getMessage();
		sb.append(truncatedMessage);
		// The message and the link are separated by one newline, e.g. "msg" and "link" give
		// "msg\nlink".
		sb.append("\n");
		sb.append(findingsDetailLink);
		return sb.toString();
	}

	public String getPath() {
		return path;
	}
}
