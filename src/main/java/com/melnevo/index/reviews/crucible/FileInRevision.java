package com.melnevo.index.reviews.crucible;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class that holds a revision and a corresponding file. Used to reference changed files in a review.
 */
public class FileInRevision {

	/**
	 * Delimiter between path and revision in keys.
	 */
	private static final String PATH_REVISION_DELIMITER = "#";
	private final String path;
	private final String revision;

	/**
	 * Performs no validation. Null or empty parts, and paths containing '#', are accepted here,
	 * but then toString no longer parses back through of(String).
	 */
	public FileInRevision(String path, String revision) {
		this.path = path;
		this.revision = revision;
	}

	/**
	 * Parses the key into a {@link FileInRevision} object.
	 * 
	 * @param pathRevisionString
	 *            Key: path#revision
	 */
	public static FileInRevision of(String pathRevisionString) {
		// Splits at the first '#'. A path must not contain '#', but a revision may: "a#b#c" gives
		// path "a" and revision "b#c".
		int delimiterIndex = pathRevisionString.indexOf(PATH_REVISION_DELIMITER);
		String errorMessage = "Invalid argument given: " + pathRevisionString + ".\nMust conform to pattern "
				+ getKey("<path>", "<revision>") + ".";
		// Rejects input with no delimiter, an empty path or an empty revision, for example "#5" or
		// "src/A.java#".
		CCSMAssert.isFalse(delimiterIndex == -1, errorMessage);
		String revision = pathRevisionString.substring(delimiterIndex + 1);
		String path = pathRevisionString.substring(0, delimiterIndex);
		CCSMAssert.isFalse(StringUtils.isEmpty(path), errorMessage);
		CCSMAssert.isFalse(StringUtils.isEmpty(revision), errorMessage);

		return new FileInRevision(path, revision);
	}

	/**
	 * Creates a new {@link FileInRevision} object.
	 */
	public static FileInRevision of(String path, String revision) {
		return new FileInRevision(path, revision);
	}

	@Override
	public String toString() {
		return getKey(path, revision);
	}

	/**
	 * Creates a key from path and version.
	 */
	public static String getKey(String path, String revision) {
		return path + PATH_REVISION_DELIMITER + revision;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so instances work as hash keys.
		return Objects.hash(path, revision);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		// Exact class comparison, so an instance of a subclass never equals a FileInRevision.
		if (getClass() != object.getClass()) {
			return false;
		}
		FileInRevision other = (FileInRevision) object;
		return new EqualsBuilder().append(path, other.path).append(revision, other.revision).isEquals();
	}

	/**
	 * Returns path of file.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns revision of file.
	 */
	public String getRevision() {
		return revision;
	}

}
