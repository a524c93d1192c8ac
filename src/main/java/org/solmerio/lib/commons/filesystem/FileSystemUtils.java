package org.solmerio.lib.commons.filesystem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/** Utility methods for files, directories and streams. */
public class FileSystemUtils {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(FileSystemUtils.class);

	/** The UTF-8 charset. */
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/** Pattern of a data size: a number and an optional unit. */
	private static final Pattern DATA_SIZE_PATTERN = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*([a-z]*)");

	/** Size of the buffers used to copy streams. */
	private static final int BUFFER_SIZE = 8192;

	/** Returns the content of the file decoded as UTF-8. */
	public static String readFileUTF8(File file) throws IOException {
		return new String(readFileBinary(file), UTF8_CHARSET);
	}

	/**
	 * Returns the content of the file, decoded as the encoding its byte order
	 * mark names, else as UTF-8.
	 */
	public static String readFile(File file) throws IOException {
		byte[] content = readFileBinary(file);
		EByteOrderMark bom = EByteOrderMark.determineBOM(content);
		if (bom == null) {
			return new String(content, UTF8_CHARSET);
		}
		return new String(content, bom.getBOMLength(), content.length - bom.getBOMLength(),
				Charset.forName(bom.getEncoding()));
	}

	/** Returns the content of the file. */
	public static byte[] readFileBinary(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Returns the content of the stream decoded as UTF-8 (the stream is not closed). */
	public static String readStreamUTF8(InputStream stream) throws IOException {
		return new String(readStreamBinary(stream), UTF8_CHARSET);
	}

	/** Returns the content of the stream (the stream is not closed). */
	public static byte[] readStreamBinary(InputStream stream) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		copy(stream, result);
		return result.toByteArray();
	}

	/**
	 * Fills the buffer completely from the stream.
	 * 
	 * @throws EOFException
	 *             if the stream ends before.
	 */
	public static void safeRead(InputStream stream, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			int read = stream.read(buffer, offset, buffer.length - offset);
			if (read < 0) {
				throw new EOFException("Stream ended after " + offset + " of " + buffer.length + " bytes");
			}
			offset += read;
		}
	}

	/** Copies the input to the output stream (no stream is closed) and returns the number of bytes. */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int read;
		while ((read = input.read(buffer)) >= 0) {
			output.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	/** Reads a properties file (ISO 8859-1 with escapes, as {@link Properties#load(InputStream)}). */
	public static Properties readPropertiesFile(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream stream = Files.newInputStream(file.toPath())) {
			properties.load(stream);
		}
		return properties;
	}

	/** Writes the text to the file as UTF-8, creating parent directories. */
	public static void writeFileUTF8(File file, String content) throws IOException {
		writeFile(file, content);
	}

	/** Writes the text to the file as UTF-8, creating parent directories. */
	public static void writeFile(File file, String content) throws IOException {
		writeFileBinary(file, content.getBytes(UTF8_CHARSET));
	}

	/** Writes the bytes to the file, creating parent directories. */
	public static void writeFileBinary(File file, byte[] content) throws IOException {
		ensureParentDirectoryExists(file);
		Files.write(file.toPath(), content);
	}

	/** Creates the directory if it does not exist (with its parents). */
	public static void ensureDirectoryExists(File directory) throws IOException {
		if (!directory.exists()) {
			mkdirs(directory);
		}
		if (!directory.isDirectory()) {
			throw new IOException("Not a directory: " + directory);
		}
	}

	/** Creates the parent directory of the file if it does not exist. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			ensureDirectoryExists(parent);
		}
	}

	/** Creates the directory (its parent must exist). */
	public static void mkdir(File directory) throws IOException {
		if (!directory.mkdir() && !directory.isDirectory()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

	/** Creates the directory and all missing parents. */
	public static void mkdirs(File directory) throws IOException {
		if (!directory.mkdirs() && !directory.isDirectory()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

	/** Deletes the file, if it exists. */
	public static void deleteFile(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * Deletes the file or directory with all its content; files that can't be
	 * deleted are logged and left.
	 */
	public static void deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> {
				if (!path.toFile().delete()) {
					LOGGER.warn("Could not delete " + path);
				}
			});
		} catch (IOException e) {
			LOGGER.warn("Could not delete " + file + ": " + e.getMessage(), e);
		}
	}

	/** Moves the file to the destination, replacing it. */
	public static void renameFileTo(File file, File destination) throws IOException {
		ensureParentDirectoryExists(destination);
		Files.move(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Closes the stream (or other resource), logging a failure. Null is ignored. */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			LOGGER.warn("Could not close " + closeable + ": " + e.getMessage(), e);
		}
	}

	/** Returns whether the file exists, is a plain file and can be read. */
	public static boolean isReadableFile(File file) {
		return file.isFile() && file.canRead();
	}

	/** Returns all files (no directories) below the directory that the filter accepts. */
	public static List<File> listFilesRecursively(File directory, FileFilter filter) {
		List<File> result = new ArrayList<>();
		File[] children = directory.listFiles();
		if (children == null) {
			return result;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				result.addAll(listFilesRecursively(child, filter));
			} else if (filter == null || filter.accept(child)) {
				result.add(child);
			}
		}
		return result;
	}

	/** Returns the file name without its (last) extension. */
	public static String getFilenameWithoutExtension(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index <= 0) {
			return name;
		}
		return name.substring(0, index);
	}

	/**
	 * Returns the file if it does not exist, else the first of "name_1.ext",
	 * "name_2.ext", ... in the same directory that does not exist.
	 */
	public static File getNonExistingFile(File file) {
		if (!file.exists()) {
			return file;
		}
		String name = file.getName();
		int index = name.lastIndexOf('.');
		String base = name;
		String extension = "";
		if (index > 0) {
			base = name.substring(0, index);
			extension = name.substring(index);
		}
		for (int i = 1;; i++) {
			File candidate = new File(file.getParentFile(), base + "_" + i + extension);
			if (!candidate.exists()) {
				return candidate;
			}
		}
	}

	/** Replaces backslashes by forward slashes. */
	public static String normalizeSeparators(String path) {
		return path.replace('\\', '/');
	}

	/** Joins the path parts with "/" (normalizing separators and avoiding double slashes). */
	public static String concatenatePaths(String firstPath, String... paths) {
		StringBuilder result = new StringBuilder(normalizeSeparators(firstPath));
		for (String path : paths) {
			String normalized = normalizeSeparators(path);
			if (result.length() > 0 && result.charAt(result.length() - 1) != '/' && !normalized.startsWith("/")) {
				result.append('/');
			} else if (result.length() > 0 && result.charAt(result.length() - 1) == '/'
					&& normalized.startsWith("/")) {
				normalized = normalized.substring(1);
			}
			result.append(normalized);
		}
		return result.toString();
	}

	/** Returns the workspace directory (the working directory of this process). */
	public static File getWorkspaceDir() {
		return new File(System.getProperty("user.dir"));
	}

	/** Returns the directory for temporary files. */
	public static File getTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Parses a data size given as a number with an optional unit (case does not
	 * matter): B (or none) for bytes, KB/MB/GB/TB for powers of 1000, KiB/MiB/
	 * GiB/TiB and K/M/G/T for powers of 1024.
	 * 
	 * @throws NumberFormatException
	 *             if the text is no data size.
	 */
	public static long parseDataSize(String text) {
		Matcher matcher = DATA_SIZE_PATTERN.matcher(text.trim().toLowerCase(Locale.ENGLISH));
		if (!matcher.matches()) {
			throw new NumberFormatException("Not a valid data size: " + text);
		}
		double value = Double.parseDouble(matcher.group(1));
		String unit = matcher.group(2);
		if (unit.isEmpty() || unit.equals("b")) {
			return (long) value;
		}
		int exponent = "kmgt".indexOf(unit.charAt(0)) + 1;
		if (exponent == 0) {
			throw new NumberFormatException("Unknown unit of data size: " + text);
		}
		double base;
		switch (unit.substring(1)) {
		case "b":
			base = 1000;
			break;
		case "":
		case "ib":
			base = 1024;
			break;
		default:
			throw new NumberFormatException("Unknown unit of data size: " + text);
		}
		return (long) (value * Math.pow(base, exponent));
	}
}
