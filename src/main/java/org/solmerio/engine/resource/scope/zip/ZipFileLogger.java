package org.solmerio.engine.resource.scope.zip;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * This class collects all files that are read from a zip archive. After the zip
 * archive has been analyzed, the list of files that have been read can be
 * obtained.
 */
public class ZipFileLogger implements IDeepCloneable {

	/** Set to store files from zip archive */
	private Set<String> fileLocations = new HashSet<String>();

	/** Log a file from zip archive */
	public void logFile(ZipEntryContentAccessor zipEntry) {
		// The set keeps one entry per location, so an entry read twice is listed once.
		fileLocations.add(zipEntry.getLocation());
	}

	/** Get all files from zip archive */
	public Set<String> getFiles() {
		return fileLocations;
	}

	/** {@inheritDoc} */
	@Override
	public IDeepCloneable deepClone() {
		// Clones share this instance and its set, so files logged through any clone appear in one
		// result.
		return this;
	}

}
