package org.solmerio.engine.index.repository.filesystem;

import java.io.Serializable;

/** A file as cached by the file system connector: its path, contents and modification time. */
public class FileSystemCacheEntry implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The path relative to the connector's base directory. */
	private final String path;

	/** The contents. */
	private final byte[] contents;

	/** The time of the last modification. */
	private final Long lastModified;

	/** Constructor. */
	public FileSystemCacheEntry(String path, byte[] contents, Long lastModified) {
		this.path = path;
		this.contents = contents;
		this.lastModified = lastModified;
	}

	/** Returns the path relative to the base directory. */
	public String getPath() {
		return path;
	}

	/** Returns the contents. */
	public byte[] getContents() {
		return contents;
	}

	/** Returns the time of the last modification. */
	public Long getLastModified() {
		return lastModified;
	}
}
