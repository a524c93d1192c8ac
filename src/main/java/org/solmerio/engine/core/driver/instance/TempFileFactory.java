package org.solmerio.engine.core.driver.instance;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.error.EnvironmentException;

/** Creates temporary files in a directory. */
public class TempFileFactory {

	/** The directory of the temporary files. */
	private final File directory;

	/** Constructor. */
	public TempFileFactory(File directory) {
		this.directory = directory;
	}

	/**
	 * Creates a new empty temporary file with the given prefix and extension
	 * (without dot), which is deleted when the program ends.
	 * 
	 * @throws EnvironmentException
	 *             if the file can not be created.
	 */
	public File getTempFile(String prefix, String extension) throws EnvironmentException {
		try {
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new EnvironmentException("Could not create temp directory " + directory);
			}
			File file = File.createTempFile(prefix, "." + extension, directory);
			file.deleteOnExit();
			return file;
		} catch (IOException e) {
			throw new EnvironmentException("Could not create temp file in " + directory, e);
		}
	}
}
