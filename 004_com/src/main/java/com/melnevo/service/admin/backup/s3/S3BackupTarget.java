/*
 * Stores one backup as a single S3 object, addressed by the endpoint, bucket and key parsed from
 * the target URI, and reads it back. Writes pass through a filter that suppresses flush, then a
 * BufferedOutputStream sized to one part, then an inner stream that uploads each buffer as one
 * numbered part of a multipart upload, starting that upload when created and completing or
 * aborting it on close. Reads download the whole object into a temporary file and delete that file
 * when the returned stream is closed.
 */
package com.melnevo.service.admin.backup.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.melnevo.service.admin.backup.IBackupTarget;
import com.melnevo.service.admin.backup.s3.S3UriParser.ParsedUri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;

/**
 * {@link IBackupTarget} for restoring/backing up blobs to S3.
 */
public class S3BackupTarget implements IBackupTarget {

	/**
	 * Configured once in the constructor and used by every upload and download; bucket and key
	 * name the one object that both writing and reading use.
	 */
	private final AmazonS3Client client;
	private final String bucket;
	private final String key;

	/** Constructor. */
	public S3BackupTarget(URI uri, ServerOptionIndex globalIndex) throws StorageException {
		ParsedUri parsedUri = S3UriParser.parseUri(uri);
		client = (AmazonS3Client) new AmazonS3Client(createCredentials(parsedUri, globalIndex))
				.withEndpoint(parsedUri.getEndpoint());
		// Path-style access puts the bucket into the request path instead of the host name.
		client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
		bucket = parsedUri.getBucket();
		key = parsedUri.getKey();
	}

	private static AWSCredentials createCredentials(ParsedUri parsedUri, ServerOptionIndex globalIndex)
			throws StorageException {
		// URI credentials are used only when both keys are present; a URI with just one of them
		// falls through to the server option lookup.
		if (parsedUri.getAccessKey() != null && parsedUri.getSecretKey() != null) {
			return new BasicAWSCredentials(
					parsedUri.getAccessKey(),
					parsedUri.getSecretKey());
		}
		AccountCredentialsOption accountCredentials = ServerOptionRegistry.getInstance()
				.getServerMultiOption(
						"account.credentials", parsedUri.getEndpoint(),
						AccountCredentialsOption.class,
						globalIndex);
		// The stored option is used only when its url equals the endpoint exactly; otherwise, or
		// with no option at all, requests go out with anonymous credentials.
		if (accountCredentials != null && parsedUri.getEndpoint().equals(accountCredentials.url)) {
			return new BasicAWSCredentials(
					accountCredentials.username,
					accountCredentials.password);
		}
		return new AnonymousAWSCredentials();
	}

	/** {@inheritDoc} */
	@Override
	public OutputStream getOutputStream() throws IOException {
		// Creating the inner stream starts the multipart upload at once, so a failure to initiate
		// it already surfaces here as an IOException.
		S3MultiPartOutputStream s3MultiPartStream = new S3MultiPartOutputStream();
		// FilterOutputStream passes array writes on one byte at a time, so the buffer fills to
		// PART_SIZE and the inner stream receives full 5 MiB chunks, with only the last one
		// shorter, as S3 requires for every part but the last.
		return new FilterOutputStream(
				new BufferedOutputStream(s3MultiPartStream, S3MultiPartOutputStream.PART_SIZE)) {

			/** {@inheritDoc} */
			@Override
			public void flush() {
				// Flushing is suppressed so that every uploaded part has the full buffer size.
			}

			/** {@inheritDoc} */
			@Override
			public void close() throws IOException {
				// Flushing out writes the remaining bytes as the final part, and
				// try-with-resources closes the chain even if that throws, so the inner close
				// still completes or aborts the upload.
				try (OutputStream ostream = out) {
					out.flush();
				}
			}
		};
	}

	private final class S3MultiPartOutputStream extends OutputStream {

		/** Size of each uploaded part in bytes. */
		private static final int PART_SIZE = 5 * 1024 * 1024;

		private final String uploadId;
		private final List<PartETag> eTags = new ArrayList<PartETag>();
		private int currentPart = 1;
		private boolean failed = false;

		private S3MultiPartOutputStream() throws IOException {
			try {
				InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key)
						.withObjectMetadata(createObjectMetadata());
				InitiateMultipartUploadResult result = client.initiateMultipartUpload(request);
				uploadId = result.getUploadId();
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}

		private ObjectMetadata createObjectMetadata() {
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType("application/zip");
			return metadata;
		}

		/** {@inheritDoc} */
		@Override
		public void write(int b) {
			CCSMAssert.fail("Expecting BufferedOutputStream to only call write(byte[], int, int)");
		}

		/** {@inheritDoc} */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Each call uploads exactly the given range as the next part; for example, a 12 MiB
			// backup arrives as parts 1 to 3 of 5, 5 and 2 MiB.
			try {
				UploadPartRequest request = new UploadPartRequest().withBucketName(bucket).withKey(key)
						.withUploadId(uploadId)
						.withPartNumber(currentPart)
						.withPartSize(len).withInputStream(new ByteArrayInputStream(b, off, len)).withLastPart(true);
				UploadPartResult result = client.uploadPart(request);
				eTags.add(result.getPartETag());
				currentPart++;
			} catch (AmazonClientException e) {
				// The flag outlives the rethrown exception, so a later close knows a part is
				// missing.
				failed = true;
				throw new IOException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void close() throws IOException {
			try {
				// If any part failed, the upload is aborted instead of completed.
				if (failed) {
					client.abortMultipartUpload(new AbortMultipartUploadRequest(bucket, key, uploadId));
					throw new IOException("Multipart upload aborted because a part could not be written");
				}
				CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(bucket, key, uploadId,
						eTags);
				client.completeMultipartUpload(request);
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public Optional<File> getLocalFile() {
		// Data goes straight to S3, so no local copy exists.
		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	public InputStream getInputStream() throws IOException {
		File temporaryFile = IBackupTarget.getTemporaryFile();
		try {
			GetObjectRequest request = new GetObjectRequest(bucket, key);
			// The whole object is downloaded before any byte can be read; a failed download is
			// reported as an IOException.
			client.getObject(request, temporaryFile);
		} catch (AmazonClientException e) {
			throw new IOException(e);
		}
		return new FilterInputStream(new MarkableFileInputStream(new FileInputStream(temporaryFile))) {
			/** {@inheritDoc} */
			@Override
			public void close() throws IOException {
				super.close();
				// The temporary file is removed only after the file stream over it has been
				// closed.
				temporaryFile.delete();
			}
		};
	}

}
