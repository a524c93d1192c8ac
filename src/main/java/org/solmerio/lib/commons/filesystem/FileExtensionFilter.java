package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/** Accepts files with the given extension (case does not matter). */
public class FileExtensionFilter implements FileFilter {

	/** The extension with leading dot, in lower case. */
	private final String suffix;

	/** Constructor; the extension is given without the dot (e.g. "txt"). */
	public FileExtensionFilter(String extension) {
		this.suffix = "." + extension.toLowerCase();
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		return file.getName().toLowerCase().endsWith(suffix);
	}
}
