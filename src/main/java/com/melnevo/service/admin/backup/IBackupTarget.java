package com.melnevo.service.admin.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This interface abstracts the specification where to output the backup. The backups can either be stored as files or
 * on an S3-compatible endpoint.
 */
public interface IBackupTarget {

	/** Extension to use for saved backups. */
	String ZIP_EXTENSION = ".zip";

	/** Returns an output stream that a {@link com.melnevo.index.backup.BackupWriter} can write to. */
	OutputStream getOutputStream() throws IOException;

	/** Returns an input stream that can be read by a {@link com.melnevo.index.backup.BackupReader}. */
	InputStream getInputStream() throws IOException;

	/**
	 * Returns a file if the backup data has been written to one. This allows providing the data locally or to be returned
	 * for download.
	 */
	Optional<File> getLocalFile();

	/** Returns a temporary file that can be used for a backup. */
	static File getTemporaryFile() {
		return new File(FileSystemUtils.getTmpDir(), "tempBackup" + new Date().getTime() + ZIP_EXTENSION);
	}
}
