package com.melnevo.index.repository.sap.abapsystem;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides methods for handling the repository identifier, which is a short string used to identify the repository in
 * the SAP Melnevo plugin.
 */
public abstract class RepositoryIdentifierUtil {

	/** Maximum length of repository identifier. */
	private static final int EXPORT_HISTORY_ID_MAX_LENGTH = 20;

	/** Length of random part of the ID to be generated. */
	private static final int RANDOM_ID_LENGTH = 8;

	/** Name of file storing the repository identifier. */
	private static final String REPOSITORY_IDENTIFIER_FILE = ".repository-id";

	/**
	 * Generates a (likely) unique identifier to reference the repository in the ABAP system.
	 * Creates a new random repository ID.
	 */
	private static String createRepositoryIdentifier(String configurationId) {
		// make sure that the ID consists only of alphanumeric characters, no spaces or punctuation
		String configuratoinIdPart = configurationId.replaceAll("[^A-Za-z0-9]", "");
		// Eight random letters converted to uppercase, such as "QWERTYUI".
		String randomPart = RandomStringUtils.randomAlphabetic(RANDOM_ID_LENGTH).toUpperCase();
		// The configuration part is cut to 20 - 8 - 1 = 11 characters, so the total length never
		// exceeds 20. For example, "my-project.v2" gives "myprojectv2_QWERTYUI". A configuration
		// ID without alphanumerics gives "_" plus the random part.
		return StringUtils.truncate(configuratoinIdPart, EXPORT_HISTORY_ID_MAX_LENGTH - RANDOM_ID_LENGTH - 1, "") + "_"
				+ randomPart;
	}

	/**
	 * Reads the repository identifier file in the given repository location and returns its content if found.
	 * If not found, a new identifier is generated (based on the repository ID) and stored on the disk.
	 */
	public static String getRepositoryIdentifier(File repositoryLocation, String configuratoinId)
			throws StorageException {

		// The ID is stored in the repository location so that later runs reuse the same identifier
		// instead of generating a new random one.
		File repostiryIdentifierFile = new File(repositoryLocation, REPOSITORY_IDENTIFIER_FILE);
		if (!repostiryIdentifierFile.exists()) {
			return createNewRepositoryIdentifierFile(repostiryIdentifierFile, configuratoinId);
		}

		try {
			// The file content is returned unchanged, without trimming.
			return FileSystemUtils.readFileUTF8(repostiryIdentifierFile);
		} catch (IOException e) {
			throw new StorageException(
					"Unable to read ABAP repostiroy identifier file " + repostiryIdentifierFile, e);
		}
	}

	/** Creates a new repository identifier file and returns the genrerated ID. */
	private static String createNewRepositoryIdentifierFile(File repostiryIdentifierFile, String configurationId)
			throws StorageException {
		String id = createRepositoryIdentifier(configurationId);
		try {
			// The ID is returned only after it has been written. A write failure throws, so an
			// identifier that was not persisted is never used.
			FileSystemUtils.writeFileUTF8(repostiryIdentifierFile, id);
			return id;
		} catch (IOException e) {
			throw new StorageException(
					"Unable to create ABAP repostiroy identifier file " + repostiryIdentifierFile, e);
		}
	}
}
