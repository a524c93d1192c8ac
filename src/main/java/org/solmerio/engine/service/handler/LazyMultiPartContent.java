package org.solmerio.engine.service.handler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.Part;

import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A part of a multipart request whose content is only read when asked for, so
 * large uploads can be streamed.
 */
public class LazyMultiPartContent {

	/** The part of the request (null for a part that the request does not hold). */
	private final Part part;

	/** Constructor. */
	public LazyMultiPartContent(Part part) {
		this.part = part;
	}

	/** Returns the file name given by the client, or null if the part is no file. */
	public String getFilename() {
		if (part == null) {
			return null;
		}
		return part.getSubmittedFileName();
	}

	/** Returns a stream of the content; it supports mark and reset. */
	public InputStream asStream() throws IOException {
		if (part == null) {
			return null;
		}
		return new BufferedInputStream(part.getInputStream());
	}

	/** Reads the whole content (null if the request does not hold the part). */
	public byte[] asByteArray() throws InternalServiceException {
		if (part == null) {
			return null;
		}
		try (InputStream stream = part.getInputStream()) {
			return FileSystemUtils.readStreamBinary(stream);
		} catch (IOException e) {
			throw new InternalServiceException("Could not read multipart data " + part.getName(), e);
		}
	}
}
