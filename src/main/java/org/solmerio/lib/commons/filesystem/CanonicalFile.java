package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A file whose path is canonical (absolute, with "." and ".." and links
 * resolved), so that two instances for the same file are equal.
 */
public class CanonicalFile extends File {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CanonicalFile(String path) throws IOException {
		super(new File(path).getCanonicalPath());
	}

	/** Constructor for a child of the given directory. */
	public CanonicalFile(CanonicalFile parent, String child) throws IOException {
		super(new File(parent, child).getCanonicalPath());
	}

	/** Constructor. */
	public CanonicalFile(File file) throws IOException {
		super(file.getCanonicalPath());
	}

	/** Constructor for a path that is canonical already. */
	private CanonicalFile(String canonicalPath, boolean isCanonical) {
		super(canonicalPath);
	}

	/** {@inheritDoc} */
	@Override
	public CanonicalFile getParentFile() {
		String parent = getParent();
		if (parent == null) {
			return null;
		}
		return new CanonicalFile(parent, true);
	}

	/** Returns the path (which is canonical already). */
	@Override
	public String getCanonicalPath() {
		return getPath();
	}
}
