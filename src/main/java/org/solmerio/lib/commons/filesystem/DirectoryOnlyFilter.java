/*
 * A FileFilter that passes only directories; a path that does not exist is rejected too.
 */
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/** Accepts directories only. */
public class DirectoryOnlyFilter implements FileFilter {

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}
}
