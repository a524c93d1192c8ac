/*
 * A FileFilter that passes only plain files; directories and paths that do not exist are rejected.
 */
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/** Accepts plain files only. */
public class FileOnlyFilter implements FileFilter {

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		return file.isFile();
	}
}
