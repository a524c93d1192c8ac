package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/** Registry of the {@link IFileLoader}s by file extension. */
public class FileLoaderRegistry {

	/** The singleton instance. */
	private static final FileLoaderRegistry INSTANCE = new FileLoaderRegistry();

	/** The loader classes by (lower case) file extension. */
	private final Map<String, Class<? extends IFileLoader>> loaders = new HashMap<>();

	/** Constructor. */
	private FileLoaderRegistry() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static FileLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the loader class for files with the given extension (without dot). */
	public synchronized void registerFileLoader(String extension, Class<? extends IFileLoader> loaderClass) {
		loaders.put(extension.toLowerCase(), loaderClass);
	}

	/**
	 * Returns a new loader for the given file, or null (after logging an error)
	 * if no loader is registered for its extension or it can't be created.
	 */
	public synchronized IFileLoader getFileLoader(File file, Logger logger) {
		String name = file.getName();
		Class<? extends IFileLoader> loaderClass = loaders
				.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		if (loaderClass == null) {
			logger.error("No file loader for " + file + ". Known extensions: " + loaders.keySet());
			return null;
		}
		try {
			return loaderClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			logger.error("Could not create file loader " + loaderClass.getName() + ": " + e.getMessage(), e);
			return null;
		}
	}
}
