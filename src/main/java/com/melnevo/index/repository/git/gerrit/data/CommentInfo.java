package com.melnevo.index.repository.git.gerrit.data;

/**
 * CommentInfo entity in the Gerrit REST API. More documentation can be found here:
 * https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#comment-info
 */
public class CommentInfo {

	/**
	 * Only id and message have getters. The other fields have no setters, so they are set only
	 * when JSON is read into this class.
	 */
	private String id;

	private String path;

	private String message;

	private CommentRange range;

	private boolean unresolved;

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}
}
