package org.solmerio.lib.commons.assessment.external;

/** Gives access to the rated file and to files relative to it (e.g. its rating table). */
public interface IRatingTableFileAccessor {

	/** Returns the path of the rated file. */
	String getFilePath();

	/** Returns the content of the file at the path relative to the rated file, or null. */
	String getRelativeFileContent(String relativePath);

	/** Writes the content of the file at the path relative to the rated file. */
	void setRelativeFileContent(String relativePath, String content);
}
