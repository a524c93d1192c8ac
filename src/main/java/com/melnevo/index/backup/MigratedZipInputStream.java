package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZIP input stream over a backup file that returns its entries under the entry names of the current
 * {@link EBackupZipFileVersion}, migrated through all versions newer than the one the file was written in.
 */
public class MigratedZipInputStream extends ZipInputStream {

	/** The versions newer than the one of the file, oldest first. */
	private final List<EBackupZipFileVersion> newerVersions;

	/** Constructor. */
	public MigratedZipInputStream(InputStream inputStream, List<EBackupZipFileVersion> newerVersions) {
		super(inputStream);
		this.newerVersions = newerVersions;
	}

	/** {@inheritDoc} */
	@Override
	public ZipEntry getNextEntry() throws IOException {
		ZipEntry entry = super.getNextEntry();
		if (entry == null) {
			return null;
		}
		String name = entry.getName();
		for (EBackupZipFileVersion version : newerVersions) {
			name = version.migrateEntryName(name);
		}
		if (name.equals(entry.getName())) {
			return entry;
		}
		ZipEntry migratedEntry = new ZipEntry(name);
		migratedEntry.setTime(entry.getTime());
		return migratedEntry;
	}
}
