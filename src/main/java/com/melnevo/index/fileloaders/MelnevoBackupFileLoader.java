/*
 * Imports a backup file into the main storage. loadFile streams the file into BackupReader with
 * parameters built from the storage provider, the specification loader and that provider's working
 * directory, and asks for global data to be imported as well. Import errors are turned into an
 * IOException.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * File loader for Melnevo Backup files.
 */
public class MelnevoBackupFileLoader implements IFileLoader {

	/** Extension of backup files */
	public static final String EXTENSION = "zip";

	@Override
	public String loadFile(File file, IStorageSystemProvider mainStorageSystemProvider,
			SpecificationLoader specificationLoader) throws IOException {

		// The try-with-resources closes the buffered stream and the file stream after the import,
		// whether it returns or throws. If the file cannot be opened, the IOException from
		// FileInputStream leaves the method unwrapped.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
			BackupReader.importBackupData(inputStream, new BackupReadingParameters(mainStorageSystemProvider,
					specificationLoader, MelnevoWorkingDirectoryOption.getWorkingDirectory(mainStorageSystemProvider),
					new SimpleLogger()).setImportGlobalData(true));
		} catch (ServiceException | TriggerCompilationException | ProjectConfigurationException | SolmeRioException e) {
			// Checked import errors are wrapped so callers only see IOException. The message names
			// the file and the cause keeps the original error.
			throw new IOException("Could not import backup: " + file, e);
		}
		// This status text is reached only when importBackupData returned without throwing.
		return "Successfully loaded: " + file;
	}
}
