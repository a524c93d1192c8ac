package com.melnevo.service.admin.backup;

import com.melnevo.service.admin.backup.local.LocalFileBackupTarget;
import com.melnevo.service.admin.backup.s3.S3BackupTarget;

import java.io.IOException;
import java.net.URI;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Depending of the scheme of the passed-in file path, this class produces an instance of {@link IBackupTarget} that can
 * read/write the backup as file or from/to S3.
 */
public class BackupTargetFactory {

	/** Returns a matching implementation of a {@link IBackupTarget}. */
	public IBackupTarget getTargetForUri(URI uri, ExternalCredentialsIndex externalCredentialsIndex)
			throws IOException {
		String scheme = uri.getScheme();
		if (scheme != null && !scheme.equalsIgnoreCase("file")) {
			if (scheme.equalsIgnoreCase("s3+http") || scheme.equalsIgnoreCase("s3+https")) {
				try {
					return new S3BackupTarget(uri, externalCredentialsIndex);
				} catch (StorageException e) {
					throw new IOException(e);
				}
			}
			throw new IOException("Unknown URI scheme. Only 'file', 's3+http', and 's3+https' are supported");
		}
		return new LocalFileBackupTarget(uri.getPath());
	}

}
