package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Utility methods for ZIP files. */
public class ZipFileUtils {

	/**
	 * Returns the content of the entry.
	 * 
	 * @throws IOException
	 *             if there is no such entry or it can't be read.
	 */
	public static byte[] readZipEntryContent(ZipFile zipFile, String entryName) throws IOException {
		ZipEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new IOException("No entry " + entryName + " in " + zipFile.getName());
		}
		try (InputStream stream = zipFile.getInputStream(entry)) {
			return FileSystemUtils.readStreamBinary(stream);
		}
	}
}
