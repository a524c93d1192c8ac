package com.melnevo.service.admin.config;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.StringListServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A remote service to interact with files in the directory "config" relative to the current home
 * directory.
 */
@ASolmeRioService(id = "config-files/", scopes = ESolmeRioServiceScope.GLOBAL)
public class ConfigFileAccessService extends StringListServiceBase {

	/**
	 * Explicit file names that are always listed, even if they are not present in the config
	 * directory.
	 */
	private static final String[] EXPLICIT_FILES = { "melnevo.license" };

	/**
	 * The folder where config files are located.
	 */
	private static final String CONFIG_DIRECTORY_NAME = "config";

	/** The allowed letters for plain files names. */
	private static final Pattern PLAIN_NAME_PATTERN = Pattern.compile("[0-9a-zA-Z._-]+");

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws PreconditionFailedException {
		// Explicit files seed the set so they are listed even when absent. The set also keeps them
		// from appearing twice when they do exist on disk.
		Set<String> result = CollectionUtils.asHashSet(EXPLICIT_FILES);
		// If MELNEVO_HOME is unset, getenv returns null, and new File(null, "config") resolves
		// to "config" in the working directory.
		String melnevoHome = System.getenv("MELNEVO_HOME");
		File standardDirectory = new File(melnevoHome, CONFIG_DIRECTORY_NAME);
		File directory = standardDirectory;
		// Falls back to "config" in the working directory when the home-based directory does not
		// exist.
		if (!directory.isDirectory()) {
			directory = new File(CONFIG_DIRECTORY_NAME);
		}
		if (!directory.isDirectory()) {
			throw new PreconditionFailedException(
					"Could find or read potential config directories " + standardDirectory.getAbsolutePath() + " and "
							+ directory.getAbsolutePath());
		}

		File[] files = directory.listFiles(new FileOnlyFilter());
		// listFiles returns null on an I/O error, not for an empty directory. An empty directory
		// yields only the explicit files.
		if (files == null) {
			throw new PreconditionFailedException(
					"No files found in config directory " + directory.getAbsolutePath());
		}

		for (File file : files) {
			result.add(file.getName());
		}
		// Sorted so the listing order is stable between calls.
		return CollectionUtils.toArray(CollectionUtils.sort(result), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected String getElement(String filename) throws StorageException {
		File file = determineAndCheckFile(filename);

		// A missing or unreadable file yields an empty string instead of an error, so listed
		// explicit files can still be opened.
		if (!file.canRead()) {
			// file does not exist or we have no permissions
			return "";
		}

		try {
			// Line breaks are unified to "\n" for the client; updateElement converts them back to
			// platform-specific ones.
			return StringUtils.replaceLineBreaks(FileSystemUtils.readFileUTF8(file), "\n");
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElements() throws StorageException {
		throw new StorageException("Listing files not supported.");
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String elementName) throws StorageException {
		throw new StorageException("Deleting config files not supported.");
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(String elementName, String element) throws StorageException {
		try {
			// we normalize endings here to platform-specific ones, as otherwise the file would keep
			// the endings provided from the browser, which are normally OS-independent.
			FileSystemUtils.writeFileUTF8(determineAndCheckFile(elementName),
					StringUtils.normalizeLineSeparatorsPlatformSpecific(element));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Determine the file corresponding to the given filename and checks that it is a plain file
	 * within the config directory (i.e. no path traversal is possible).
	 */
	private static File determineAndCheckFile(String filename) throws StorageException {
		// Names containing anything besides letters, digits, '.', '_' and '-' are rejected, which
		// rules out any path separator.
		if (!PLAIN_NAME_PATTERN.matcher(filename).matches()) {
			throw new StorageException("Invalid file name: " + filename);
		}

		// The path is resolved in the same config directory that the listing uses.
		File directory = new File(System.getenv("MELNEVO_HOME"), CONFIG_DIRECTORY_NAME);
		if (!directory.isDirectory()) {
			directory = new File(CONFIG_DIRECTORY_NAME);
		}
		return new File(directory, filename);
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<String> getIndex() {
		// This method must never be reached, because files are read and written directly.
		CCSMAssert.fail("There is no index available for this service. Configuration files are read from the file system.");
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void checkServiceAccess(String elementName) throws ServiceException {
		// Every element requires administrative access, whatever its name.
		getPermissions().checkAccessAdministrativeServices();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkListingServiceAccess() throws ServiceException {
		getPermissions().checkAccessAdministrativeServices();
	}
}
