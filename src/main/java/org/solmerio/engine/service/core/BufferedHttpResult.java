package org.solmerio.engine.service.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A HTTPResult which gets the data from a {@link BufferedInputStream} which is
 * buffered from a {@link File}.
 */
public class BufferedHttpResult extends HttpResult {
	private static final Logger LOGGER = Logger.getLogger(BufferedHttpResult.class);

	private BufferedInputStream bufferedPayload;
	private Long payloadLength;
	private File payloadFile;
	private boolean deleteFileAfterRequest;

	/**
	 * Creates a new BufferedHttpResult.
	 * 
	 * @param mimeType
	 *            the mime type of the response.
	 * @param bufferedPayload
	 *            the bufferedInputStream to be read which makes it the
	 *            responsibility of the caller to close the stream after reading.
	 * @param file
	 *            the underlying data source which can be used to read the size
	 *            of the payload without buffering
	 * @param isLocalBackupTemporary
	 *            a boolean if the local backup is temporary and should be
	 *            deleted afterwards.
	 */
	public BufferedHttpResult(EMimeType mimeType, BufferedInputStream bufferedPayload, File file,
			boolean isLocalBackupTemporary) {
		// The payload starts as null and is filled only when updatePayload drains the stream.
		super(mimeType, true, null);
		this.bufferedPayload = bufferedPayload;
		// The length is read once from the file and later sent as Content-Length.
		this.payloadLength = file.length();
		this.payloadFile = file;
		this.deleteFileAfterRequest = isLocalBackupTemporary;
	}

	/** {@inheritDoc} */
	@Override
	public void commit(HttpServletResponse response) throws IOException {
		this.commitInternal(response, payloadLength.intValue());
	}

	/** {@inheritDoc} */
	@Override
	protected void writeToOutputStream(HttpServletResponse response, int payloadLength,
			ServletOutputStream outputStream) throws IOException {
		// The stream can be read only once. If updatePayload has already drained
		// bufferedPayload, the stored payload is written instead.
		if (payload != null) {
			outputStream.write(payload);
		} else {
			FileSystemUtils.copy(bufferedPayload, outputStream);
		}
		outputStream.close();
		response.flushBuffer();
		bufferedPayload.close();
		// The temporary file is deleted only after the stream is closed and the response is
		// flushed.
		if (deleteFileAfterRequest) {
			Path path = payloadFile.toPath();
			Files.delete(path);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String calculateContentHash() {
		updatePayload();
		return super.calculateContentHash();
	}

	/** Reads the buffered stream and updates the payload. */
	private void updatePayload() {
		if (payload != null) {
			return;
		}
		try (ByteArrayOutputStream contents = new ByteArrayOutputStream()) {
			FileSystemUtils.copy(bufferedPayload, contents);
			payload = contents.toByteArray();
		} catch (IOException e) {
			// A read failure leaves an empty payload, so the hash and text describe no content
			// instead of throwing.
			payload = new byte[0];
			LOGGER.error("Reading buffered http result payload failed.", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getTextContent() {
		updatePayload();
		return super.getTextContent();
	}

}
