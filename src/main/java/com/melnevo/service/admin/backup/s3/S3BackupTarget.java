/*
 * Reads and writes a backup as one object in an S3-compatible store addressed by a URI. The
 * constructor parses the URI into endpoint, bucket, key and optional keys, picks credentials and
 * configures the client for path-style access. Writing passes bytes through a 5 MiB buffer into a
 * multipart-upload stream, so each buffer flush becomes one uploaded part and closing completes or
 * aborts the upload. Reading downloads the whole object into a temporary file and deletes that
 * file when the returned stream is closed.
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

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;

/** Uses Amazon S3 for reading and writing backups. */
public class S3BackupTarget implements IBackupTarget {

	/** Accesses S3. */
	private final AmazonS3Client client;

	/** The bucket name. */
	private final String bucket;

	/** The key of the object. */
	private final String key;

	/** Constructor. */
	public S3BackupTarget(URI uri, ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(uri);
		client = (AmazonS3Client) new AmazonS3Client(createCredentials(parsedUri, externalCredentialsIndex))
				.withEndpoint(parsedUri.getEndpoint());
		// Path-style access puts the bucket in the request path rather than the host name, which
		// matches the host-then-bucket layout that S3UriParser reads from the URI.
		client.setS3ClientOptions(S3ClientOptions.builder()
				.setPathStyleAccess(true)
				.disableChunkedEncoding()
				.build());

		bucket = parsedUri.getBucket();
		key = parsedUri.getKey();
	}

	private static AWSCredentials createCredentials(S3UriParser.ParsedUri parsedUri,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		// Credentials are chosen in a fixed order. Keys embedded in the URI win. Next come stored
		// credentials for the endpoint, used only if their uri equals the endpoint string exactly.
		// Otherwise access is anonymous.
		if (parsedUri.getAccessKey() != null && parsedUri.getSecretKey() != null) {
			return new BasicAWSCredentials(parsedUri.getAccessKey(), parsedUri.getSecretKey());
		}

		ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(parsedUri.getEndpoint());
		if (externalCredentials != null && parsedUri.getEndpoint().equals(externalCredentials.uri)) {
			return new BasicAWSCredentials(externalCredentials.username, externalCredentials.password);
		}

		return new AnonymousAWSCredentials();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		S3MultiPartOutputStream s3MultiPartStream = new S3MultiPartOutputStream();
		// FilterOutputStream writes arrays byte by byte into the BufferedOutputStream, which
		// passes data on only when its 5,242,880-byte buffer is full. Each upload call therefore
		// gets exactly one full buffer, except the final part written at close. Those flushes
		// always use write(byte[], int, int), which keeps the assertion in write(int) from firing.
		return new FilterOutputStream(new BufferedOutputStream(s3MultiPartStream, 5 * 1024 * 1024)) {
			// Upon close, the out stream is flushed and then closed.
			// By suppressing flush calls, the stream is only flushed once, when the
			// BufferedOutputStream is closed, so that data is only written to S3 in
			// full buffer blocks plus one final part.
			@Override
			public void flush() {
				// suppress flush call
			}

			// flushes the remaining buffered data and closes the underlying stream
			@Override
			public void close() throws IOException {
				var ostream = out;
				Throwable e = null;
				try {
					// Flushing the buffer uploads the remaining bytes as the last part before the
					// multipart stream is closed and the upload completed.
					out.flush();
				} catch (Throwable e1) {
					e = e1;
					throw e1;
				} finally {
					if (ostream != null) {
						// If the flush failed, the close still runs so the multipart stream can
						// abort the upload. Any close error is attached as suppressed, so the
						// flush error stays the one thrown.
						if (e != null) {
							try {
								ostream.close();
							} catch (Throwable e1) {
								e.addSuppressed(e1);
							}
						} else {
							ostream.close();
						}
					}
				}
			}
		};
	}

	/**
	 * OutputStream wrapper which writes data to S3 using the multipart upload
	 * feature.
	 */
	private final class S3MultiPartOutputStream extends OutputStream {

		/** The upload ID for the transfer. */
		private final String uploadId;

		/** The list of e-tags returned by S3. */
		private final List<PartETag> eTags = new ArrayList<>();

		/** The current part number; S3 numbers parts from 1. */
		private int currentPart = 1;

		/** Whether writing any part has failed. */
		private boolean failed = false;

		/** Constructor. */
		private S3MultiPartOutputStream() throws IOException {
			// The upload is started as soon as getOutputStream is called, before any data is
			// written. The object is given the zip content type.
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

		@Override
		public void write(int b) {
			CCSMAssert.fail("Expecting BufferedOutputStream to only call write(byte[], int, int)");
		}

		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			try {
				// Each call uploads the whole given range as one part numbered currentPart.
				UploadPartRequest request = new UploadPartRequest().withBucketName(bucket).withKey(key)
						.withUploadId(uploadId).withPartNumber(currentPart).withPartSize(length)
						.withInputStream(new ByteArrayInputStream(data, offset, length)).withLastPart(true);

				UploadPartResult result = client.uploadPart(request);
				// ETags are collected in part order, since completing the upload needs the ETag of
				// every part.
				eTags.add(result.getPartETag());
				currentPart++;
			} catch (AmazonClientException e) {
				// currentPart is not advanced for a failed part, and the flag makes close abort
				// the upload instead of completing it.
				failed = true;
				throw new IOException(e);
			}
		}

		@Override
		public void close() throws IOException {
			try {
				// Completes the upload with all parts collected so far. If any part failed, the
				// upload is aborted instead.
				if (failed) {
					// Aborting discards the parts already uploaded under this upload ID. The
					// exception still tells the caller that no object was written.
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

	@Override
	public Optional<File> getLocalFile() {
		// The backup exists only remotely, so no local file can be offered.
		return Optional.empty();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// The object is fully downloaded before reading starts, which lets the returned stream be
		// markable.
		File temporaryFile = IBackupTarget.getTemporaryFile();
		try {
			GetObjectRequest request = new GetObjectRequest(bucket, key);
			client.getObject(request, temporaryFile);
		} catch (AmazonClientException e) {
			throw new IOException(e);
		}
		return new FilterInputStream(new MarkableFileInputStream(new FileInputStream(temporaryFile))) {

			@Override
			public void close() throws IOException {
				super.close();
				// Deleting after close keeps the temporary copy on disk only as long as the stream
				// is open.
				temporaryFile.delete();
			}
		};
	}
}
