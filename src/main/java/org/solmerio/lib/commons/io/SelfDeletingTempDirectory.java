package org.solmerio.lib.commons.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** A new temporary directory that is deleted with its content on close. */
public class SelfDeletingTempDirectory implements Closeable {

	/** The directory. */
	private final File directory;

	/** Creates the directory; its name starts with the prefix. */
	public SelfDeletingTempDirectory(String prefix) throws IOException {
		directory = Files.createTempDirectory(prefix).toFile();
	}

	/** Returns the directory. */
	public File getDirectory() {
		return directory;
	}

	/** Deletes the directory with its content. */
	@Override
	public void close() {
		FileSystemUtils.deleteRecursively(directory);
	}
}
