package org.solmerio.lib.commons.test;

import java.io.File;

/**
 * Locates data files (e.g. debugging output) of a class: in the directory
 * test-data/&lt;package path&gt; below the working directory (the system
 * property "test-data.dir" may name another base directory).
 */
public class TestDataManager {

	/** The directory of the data files. */
	private final File directory;

	/** Constructor. */
	private TestDataManager(File directory) {
		this.directory = directory;
	}

	/** Returns the manager of the data files of the class. */
	public static TestDataManager getInstance(Class<?> type) {
		File base = new File(System.getProperty("test-data.dir", "test-data"));
		return new TestDataManager(new File(base, type.getPackage().getName().replace('.', File.separatorChar)));
	}

	/** Returns the data file of the name. */
	public File getDataFile(String name) {
		return new File(directory, name);
	}
}
