package com.melnevo.index.repository.git.gerrit.data;

import java.util.Map;

/**
 * ChangeInfo entity in the Gerrit REST API. More documentation can be found here:
 * https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#change-info
 */
public class ChangeInfo {
	/**
	 * Field names serve as the JSON keys, so renaming a field breaks deserialization.
	 */
	public String id;
	public String project;
	public String branch;
	public String change_id;
	public Map<String, RevisionInfo> revisions;
	public String status;

	public static final String STATUS_MERGED = "MERGED";
	public static final String STATUS_ABANDONED = "ABANDONED";
}
