package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;

/**
 * Loads a file given at start (option {@code -l}) into the storage, e.g. a
 * project configuration or a backup. Registered by file extension with the
 * {@link FileLoaderRegistry}.
 */
public interface IFileLoader {

	/** Loads the file and returns a message describing the result. */
	String loadFile(File file, IStorageSystemProvider storageSystemProvider,
			SpecificationLoader specificationLoader) throws IOException;
}
