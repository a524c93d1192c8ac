package com.melnevo.index.repository.git.gerrit.data;

/**
 * ProjectInfo entity in the Gerrit REST API. More documentation can be found here:
 * https://gerrit-review.googlesource.com/Documentation/rest-api-projects.html#project-info
 */
public class ProjectInfo {

	/* Name of the project (same as identifier).  */
	public String id;

	/* Name of the project. */
	public String name;

	/* Description of the project. */
	public String description;

	/* State of the project. */
	public String state;
}
