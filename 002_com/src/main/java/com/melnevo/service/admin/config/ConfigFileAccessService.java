/*
 * Lists, reads and writes the plain files in the config directory, resolved against the working
 * directory, for administrators only. A listing merges the fixed license file name with the names
 * of the regular files on disk, so the license appears even before it exists. Every read and write
 * resolves the name through determineAndCheckFile, which allows only simple names inside that
 * directory. Deleting elements and listing full element contents are refused.
 */
package com.melnevo.service.admin.config;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.StringListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for reading/writing to the files in the config/ area.
 */
@ASolmeRioService(id = "config-files/", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
public class ConfigFileAccessService extends StringListServiceBase {

	/** All files that are explicitly supported by this service. */
	private static final String[] EXPLICIT_FILES = { "melnevo.license" };

	/** Name of the configuration directory. */
	private static final String CONFIG_DIRECTORY_NAME = "config";

	/** Used to check correctness of the file names. */
	private static final Pattern PLAIN_NAME_PATTERN = Pattern.compile("[0-9a-zA-Z._-]+");

	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkAdmin();
	}

	/**
	 * Returns a sorted array without duplicates, because the hash set drops the license name when
	 * the file is also on disk. For example, files b.txt and melnevo.license give [b.txt,
	 * melnevo.license].
	 */
	@Override
	protected String[] listElementNames() throws ServiceException {
		Set<String> result = CollectionUtils.asHashSet(EXPLICIT_FILES);

		File directory = new File(CONFIG_DIRECTORY_NAME);
		if (!directory.isDirectory()) {
			throw new PreconditionFailedException(
					"Could find or read config directory " + directory.getAbsolutePath());
		}
		File[] files = directory.listFiles(new FileOnlyFilter());
		// listFiles returns null when the directory cannot be read, even though it passed the
		// isDirectory check.
		if (files == null) {
			throw new PreconditionFailedException(
					"No files found in config directory " + directory.getAbsolutePath());
		}
		for (File file : files) {
			result.add(file.getName());
		}

		return CollectionUtils.toArray(CollectionUtils.sort(result), String.class);
	}

	@Override
	protected String getElement(String filename, HttpQuery query) throws ServiceException, StorageException {
		File file = determineAndCheckFile(filename);
		if (!file.canRead()) {
			// do not throw exception here, so that non-existing files may be
			// queried. that way, the check whether this file-type exists may
			// be performed in parallel per file.
			return "";
		}
		try {
			// Line breaks are replaced by \n before the content is returned.
			return StringUtils.replaceLineBreaks(FileSystemUtils.readFileUTF8(file), "\n");
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected String[] listElements() throws ServiceException {
		// Only single elements can be fetched by name; a request for all element contents is
		// rejected as a bad request.
		throw new BadRequestException("Not supported!");
	}

	@Override
	protected void deleteElement(String elementName, HttpQuery query) throws ServiceException {
		throw new MethodNotSupportedException(query);
	}

	@Override
	protected void putElement(String filename, String content) throws ServiceException, StorageException {
		try {
			// The name is checked before anything is written, and line breaks in the content are
			// normalized.
			FileSystemUtils.writeFileUTF8(determineAndCheckFile(filename),
					StringUtils.normalizeLineBreaks(content));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Returns the file with the given naming and checks it. */
	private static File determineAndCheckFile(String filename) throws BadRequestException {
		// Only letters, digits, dot, underscore and hyphen are allowed, so a name such as sub/x,
		// or one with a backslash, is rejected. The check runs before any file is touched.
		if (!PLAIN_NAME_PATTERN.matcher(filename).matches()) {
			throw new BadRequestException("Invalid file name: " + filename);
		}

		return new File(CONFIG_DIRECTORY_NAME, filename);
	}
}
