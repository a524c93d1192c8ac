package com.melnevo.index.fileloaders;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class for file loaders that create a configuration from the binary content of a file.
 * 
 * Subclasses define the kind of configuration by implementing the
 * {@link #createConfiguration(IStorageSystemProvider, SpecificationLoader, byte[])} method.
 */
public abstract class BinaryConfigurationLoaderBase implements IFileLoader {

	/**
	 * Reads the whole file into memory and hands the bytes to the subclass. Storage and service
	 * failures are rethrown as IOException with the cause attached, so callers handle a single
	 * checked exception type.
	 */
	@Override
	public String loadFile(File file, IStorageSystemProvider mainStorageSystemProvider,
			SpecificationLoader specificationLoader) throws IOException {
		try {
			byte[] fileContent = FileSystemUtils.readFileBinary(file);

			createConfiguration(mainStorageSystemProvider, specificationLoader, fileContent);
		} catch (StorageException | ServiceException e) {
			throw new IOException("Failed loading configuration:" + e.getMessage(), e);
		}

		// The returned text is a status message that only names the file.
		return "Successfully loaded: " + file;
	}

	/**
	 * Creates a configuration from the given binary file content.
	 */
	protected abstract void createConfiguration(IStorageSystemProvider mainStorageSystemProvider,
			SpecificationLoader specificationLoader, byte[] fileContent) throws StorageException, ServiceException;

}
