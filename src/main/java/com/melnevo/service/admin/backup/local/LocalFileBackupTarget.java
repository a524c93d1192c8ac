/*
 * Stores a backup as a single local zip file, either at a caller-given path or in a temporary file
 * when no path is given. The file is fixed at construction and shared by all methods. Writing
 * refuses to replace an existing file and creates missing parent directories first. Reading opens
 * that same file through a markable input stream.
 */
package com.melnevo.service.admin.backup.local;

import com.melnevo.service.admin.backup.IBackupTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;
import org.solmerio.lib.commons.string.StringUtils;

/** Backup target that uses a local file. */
public class LocalFileBackupTarget implements IBackupTarget {

	private final File file;

	/** @param backupPath can be an empty string in which case a temporary file is created. */
	public LocalFileBackupTarget(String backupPath) {
		// With no path given, the file comes from IBackupTarget.getTemporaryFile() instead of
		// being derived from a path.
		if (StringUtils.isEmpty(backupPath)) {
			file = IBackupTarget.getTemporaryFile();
		} else {
			file = getBackupFile(backupPath);
		}
	}

	private static File getBackupFile(String backupPath) {
		// The check ignores letter case, so "backup.ZIP" is kept as is, while "backups/nightly"
		// gets the suffix and becomes "backups/nightly.zip".
		if (!backupPath.toLowerCase().endsWith(".zip")) {
			backupPath = StringUtils.addSuffix(backupPath, "", ".zip");
		}
		return new File(backupPath);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// This check makes a second write to the same path fail instead of overwriting an earlier
		// backup.
		if (file.exists()) {
			throw new IOException("A backup with the given path already exists.");
		}
		FileSystemUtils.ensureParentDirectoryExists(file);
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		// getLocalFile() always holds the file here, so get() cannot fail. A file that was never
		// written surfaces as FileNotFoundException from FileInputStream.
		return new MarkableFileInputStream(new FileInputStream(getLocalFile().get()));
	}

	@Override
	public Optional<File> getLocalFile() {
		return Optional.of(file);
	}
}
