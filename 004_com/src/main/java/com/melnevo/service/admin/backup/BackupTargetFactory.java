package com.melnevo.service.admin.backup;

import com.melnevo.service.admin.backup.local.LocalFileBackupTarget;
import com.melnevo.service.admin.backup.s3.S3BackupTarget;

import java.io.IOException;
import java.net.URI;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A simple factory for {@link IBackupTarget} instances based on a provided
 * {@link URI}.
 */
public class BackupTargetFactory {

	/**
	 * Obtains the appropriate {@link IBackupTarget} for the given {@link URI}
	 * based on that {@code uri}'s scheme.
	 */
	public IBackupTarget getTargetForUri(URI uri, ServerOptionIndex optionIndex)
			throws IOException {
		// A URI without scheme, such as a plain "/data/backup.zip", is treated as a local file.
		// Scheme matching ignores case.
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equalsIgnoreCase("file")) {
			return new LocalFileBackupTarget(uri.getPath());
		}
		if (scheme.equalsIgnoreCase("s3+http") || scheme.equalsIgnoreCase("s3+https")) {
			try {
				return new S3BackupTarget(uri, optionIndex);
			} catch (StorageException e) {
				// Wrapped so that callers deal with a single exception type.
				throw new IOException(e);
			}
		} else {
			// Any other scheme is rejected instead of falling back to a local file.
			throw new IOException("Unknown URI scheme. Only 'file', 's3+http', and 's3+https' are supported");
		}
	}

}
