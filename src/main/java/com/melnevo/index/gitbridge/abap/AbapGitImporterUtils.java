package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities that are specific to the {@link AbapGitImporter}. These methods shouldn't be used by the
 * {@link com.melnevo.index.gitbridge.ZipToGitImporter} or by other similar importers.
 */
public abstract class AbapGitImporterUtils {

	public static final String ABAP_SOURCES_PREFIX = "sources/";

	/** Deleted elements XML file name */
	public static final String DELETED_ELEMENTS_XML_FILE = "deleted.xml";

	/** Moved elements XML file name. */
	public static final String MOVED_ELEMENTS_XML_FILE = "moved.xml";

	/** Object meta data XML file name. */
	public static final String OBJECT_META_DATA_XML_FILE = "object_meta_data.xml";

	/**
	 * List of packages paths that have changed (excluding packages created between this extract and the last one).
	 * Includes newly created child-packages within the source path, if any.
	 * <p>
	 * Note that element moves are also contained for a package rename.
	 */
	public static final String CHANGED_PACKAGE_PATHS_XML_FILE = "changed_packages.xml";

	/**
	 * Export meta data XML file to determine whether a full or incremental export was performed and the time range which
	 * is covered by the export.
	 */
	public static final String EXPORT_META_DATA_XML_FILE = "export_meta_data.xml";

	/**
	 * The maximum pause length between two consecutive commit times in the metadata to be regarded as belonging to the
	 * same commit.
	 */
	public static final int DEFAULT_MAX_COMMIT_GAP_SECONDS = 3 * 60;

	/**
	 * Matches names with 8 digits, a dash and 9 digits followed by an underscore, ending in
	 * ".zip". The greedy leading ".*" picks the last such group.
	 */
	private static final Pattern ZIP_TIMESTAMP_PATTERN = Pattern.compile(".*(\\d{8}-\\d{9})_.*\\.zip",
			Pattern.CASE_INSENSITIVE);

	/** A time-stamp format used in ZIP file names. */
	public static final String ZIP_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmssSSS";

	/**
	 * The 9 digits after the dash are hours, minutes, seconds and milliseconds.
	 */
	public static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(ZIP_TIMESTAMP_FORMAT);

	/** Archive directory for ZIP files without modifications. */
	private static final String ARCHIVE_UNMODIFIED = "_unmodified";

	/** Returns the export date contained in the ZIP file's name. */
	/* package */ static Instant getZipFileDate(File zipFile) {
		Matcher matcher = ZIP_TIMESTAMP_PATTERN.matcher(zipFile.getName());
		CCSMAssert.isTrue(matcher.matches(),
				"ABAP exports created by Melnevo must have a valid timestamp in their name.");
		String timestampString = matcher.group(1);
		try {
			// The name carries no zone, so the timestamp is read in the JVM default zone.
			return ZonedDateTime.of(LocalDateTime.parse(timestampString, ZIP_TIMESTAMP_FORMATTER),
					ZoneId.systemDefault()).toInstant();
		} catch (DateTimeParseException e) {
			CCSMAssert.fail("ABAP exports created by Melnevo must have a valid timestamp in their name.");
			return null;
		}
	}

	/** Lists all ZIP files in the given directory and sorts them by their export date. */
	public static List<CanonicalFile> getSortedExportZips(File directory) throws IOException {
		if (!directory.isDirectory()) {
			throw new IOException(directory.getAbsolutePath() + " is not a directory.");
		}

		// The extension match ignores case, so ".ZIP" files are included.
		File[] zipFiles = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));

		if (zipFiles == null) {
			throw new IOException("Unable to read from collection location " + directory.getAbsolutePath());
		}

		// Every ZIP in the directory must carry a valid timestamp, otherwise the assertion in
		// getZipFileDate fails during sorting.
		Arrays.sort(zipFiles, Comparator.comparing(AbapGitImporterUtils::getZipFileDate));
		return CollectionUtils.mapWithException(Arrays.asList(zipFiles), CanonicalFile::new);
	}

	/** Returns the content of an entry from the ZIP. */
	public static String readContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		try {
			// Entry bytes are decoded with the ABAP encoding, not the platform default.
			return new String(ZipFileUtils.readZipEntryContent(zipFile, entryName), AbapCoreUtils.ABAP_ENCODING);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read entry " + entryName + " of zip file " + zipFile.getName(), e);
		}
	}

	/**
	 * Constructs a {@link ParsedAbapElementPath} from a path, which must be a valid ABAP Git Connector path with
	 * respect to {@link ParsedAbapElementPath}.
	 * @throws GitBridgeException if the path is not a valid ABAP path.
	 */
	public static ParsedAbapElementPath buildParsedAbapElementPath(String path) throws GitBridgeException {
		try {
			return new ParsedAbapElementPath(path);
		} catch (SolmeRioException e) {
			throw new GitBridgeException("Can not parse work tree path " + path + " - Work tree may be inconsistent.", e);
		}
	}

	/**
	 * Extracts the time zone offset from a SAP system time zone string {@code syTzone}, which holds the offset in
	 * seconds. If that fails, the current offset of the system's local time zone will be returned (sufficient for a
	 * timezone of a commit, not for the update export time, since it is not determined at which date the converted
	 * update export time takes place.)
	 * @param syTzone the SAP system time zone string.
	 * @return the time zone offset denoted by syTzone.
	 */
	public static ZoneOffset buildTimeZone(String syTzone) {
		if (StringUtils.isEmpty(syTzone)) {
			// An empty value falls back to the local offset at this moment.
			return ZonedDateTime.now().getOffset();
		}

		try {
			int sapOffset = Integer.parseInt(syTzone);
			// The value is in seconds, e.g. "3600" gives +01:00. Values beyond ±64800 throw
			// DateTimeException and use the fallback below.
			return ZoneOffset.ofTotalSeconds(sapOffset);
		} catch (NumberFormatException | DateTimeException e) {
			return ZonedDateTime.now().getOffset();
		}
	}

	/** Moves the ZIP file to the appropriate sub directory in an archive. */
	public static void archiveAbapZip(File file, boolean containsModifications, File archiveDirectory)
			throws GitBridgeException {
		// A null archive directory disables archiving, and the ZIP is left where it is.
		if (archiveDirectory == null) {
			return;
		}

		if (!containsModifications) {
			// ZIPs that produced no commit go to a separate subdirectory.
			archiveDirectory = new File(archiveDirectory, ARCHIVE_UNMODIFIED);
		}

		File destinationPath = new File(archiveDirectory, file.getName());
		try {
			FileSystemUtils.ensureDirectoryExists(archiveDirectory);
			FileSystemUtils.renameFileTo(file, destinationPath);
		} catch (IOException e) {
			throw new GitBridgeException("Can't archive " + file + " to " + archiveDirectory + ". ", e);
		}
	}

}
