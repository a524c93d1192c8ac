package com.melnevo.index.repository.git.gerrit.data;

import java.util.Map;

/**
 * ReviewInfo entity in the Gerrit REST API. More documentation can be found here:
 * https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#review-result-info
 */
public class ReviewInfo {
	/**
	 * Labels of the review result, keyed by label name.
	 */
	public Map<String, String> labels;
}
