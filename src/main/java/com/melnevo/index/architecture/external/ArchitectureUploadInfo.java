package com.melnevo.index.architecture.external;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Holds information about the uploads to persist architectures.
 */
public class ArchitectureUploadInfo implements Serializable {

	/**
	 * Fixed so that previously serialized uploads still deserialize after class changes.
	 */
	private static final long serialVersionUID = -4894162605958922168L;

	/** Username of the last commit. */
	private final String username;

	/** Commit message of the last commit. */
	private final String message;

	/** Uniform paths of the architectures in this upload. Matches size of {@link #architectures}. */
	private final List<String> uniformPaths;
	
	/**
	 * List of architectures that were deleted in this upload. Independent of {@link #uniformPaths}.
	 */
	private final List<String> deletedArchitectures;

	/** List of architecture content in this upload. Matches size of {@link #uniformPaths}. */
	private final List<String> architectures;

	/**
	 * Creates a new instance.
	 * 
	 * @param username
	 *            the username.
	 * @param message
	 *            the commit message.
	 * @param uniformPaths
	 *            the architecture paths.
	 * @param architectures
	 *            the architecture content.
	 * @param deletedArchitectures
	 *            the deleted architecture paths.
	 */
	public ArchitectureUploadInfo(String username, String message, List<String> uniformPaths,
			List<String> architectures, List<String> deletedArchitectures) {
		// A null or empty username or message fails the assertion. Both feed the repository log
		// entry.
		CCSMAssert.isNotEmpty(username, "Username must not be empty");
		CCSMAssert.isNotEmpty(message, "Message must not be empty");
		this.username = username;
		this.message = message;
		// Content i belongs to path i, and the persister pairs the two lists by index. The deleted
		// paths are not checked against either list.
		CCSMAssert.isTrue(uniformPaths.size() == architectures.size(), "Expected same number of paths and architectures");
		// The lists are kept without copying, so later changes by the caller stay visible.
		this.uniformPaths = uniformPaths;
		this.architectures = architectures;
		this.deletedArchitectures = deletedArchitectures;
	}

	/** Get the username */
	public String getUsername() {
		return username;
	}

	/** Get the architectures */
	public List<String> getArchitectures() {
		return architectures;
	}

	/** Get the uniform paths */
	public List<String> getUniformPaths() {
		return uniformPaths;
	}

	/** Get the message */
	public String getMessage() {
		return message;
	}
	
	/** Get the deleted architectures */
	public List<String> getDeletedArchitectures() {
		return deletedArchitectures;
	}

}
