package org.solmerio.engine.service.core;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The result of an {@link ISolmeRioService} which is correctly committed to a
 * HttpServletResponse. The result is either written on the output stream of the
 * response as a binary or text result.
 */
public class HttpResult {

	/** The type of the result. */
	protected final EMimeType mimeType;

	/** The binary or text output. */
	protected final boolean binary;

	/** The status code of the response. */
	protected int statusCode = HttpServletResponse.SC_OK;

	/** Bytes to write for the result. */
	protected byte[] payload;

	/** Collection for the custom headers. */
	protected final Map<String, String> customHeaders = new HashMap<>();

	/** Constructor. */
	public HttpResult(EMimeType mimeType, boolean binary, byte[] payload) {
		this.mimeType = mimeType;
		this.binary = binary;
		this.payload = payload;
	}

	/** Constructor for a binary service result. */
	public HttpResult(EMimeType mimeType, byte[] payload) {
		this(mimeType, true, payload);
	}

	/** Constructor. Turns the given string result into a byte array. */
	public HttpResult(EMimeType mimeType, String payload) {
		this(mimeType, false, StringUtils.stringToBytes(payload));
	}

	/** Copy constructor. */
	public HttpResult(HttpResult other) {
		this.mimeType = other.mimeType;
		// The payload array is shared, but the headers map is copied, so withCorsAllowAllHeader
		// leaves this result's headers unchanged.
		this.payload = other.payload;
		this.binary = other.binary;
		this.customHeaders.putAll(other.customHeaders);
		this.statusCode = other.statusCode;
	}

	/** Adds a custom http header. */
	public void addCustomHeader(String key, String value) {
		customHeaders.put(key, value);
	}

	/** Returns the status code. */
	public int getStatusCode() {
		return statusCode;
	}

	/** Sets the status code for the response. */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/** Returns the text content of the result. */
	public String getTextContent() {
		return StringUtils.bytesToString(payload);
	}

	/**
	 * Takes the contents of the HttpResult instance and writes it to the
	 * provided {@link HttpServletResponse}.
	 *
	 * @throws IOException
	 *             Thrown if there is an error while writing data to the
	 *             response's {@link ServletOutputStream}.
	 */
	public void commit(HttpServletResponse response) throws IOException {
		// The payload must not be null here; BufferedHttpResult supplies its length separately.
		commitInternal(response, payload.length);
	}

	/** Return the payload. */
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * The actual implementation to write to the response. The payload length is
	 * passed in, because e.g. BufferedHttpResult does not hold the full payload.
	 */
	protected void commitInternal(HttpServletResponse response, int payloadLength) throws IOException {
		response.setStatus(statusCode);

		String contentType = mimeType.getType();
		if (!binary) {
			// Text results are always declared as UTF-8. Binary results get the bare mime type.
			contentType += "; charset=UTF-8";
		}
		response.setContentType(contentType);
		response.setContentLength(payloadLength);

		// Headers and length are set before the output stream is written, because the servlet
		// container ignores header changes once the response is committed.
		for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
			response.addHeader(entry.getKey(), entry.getValue());
		}

		ServletOutputStream outputStream = response.getOutputStream();

		this.writeToOutputStream(response, payloadLength, outputStream);

	}

	/** Performs the writing to output Stream. Could be overridden. */
	protected void writeToOutputStream(HttpServletResponse response, int payloadLength,
			ServletOutputStream outputStream) throws IOException {
		// The length only decides whether to write. When it is positive, the whole payload array
		// is written.
		if (payloadLength > 0) {
			outputStream.write(payload);
		}
		outputStream.close();
		response.flushBuffer();
	}

	/**
	 * Returns the MD5 hash of the content. Must be constructed in such a way
	 * that for the same input values it always returns the same result.
	 */
	public String calculateContentHash() {
		MessageDigest md5 = Digester.getMD5();
		// The enum ordinal is hashed, so reordering EMimeType changes every hash. Ordinals above
		// 255 wrap when cast to a byte.
		md5.update((byte) mimeType.ordinal());
		if (binary) {
			// The binary flag is hashed as its own byte, so the same bytes sent as text and as
			// binary get different hashes.
			md5.update(((byte) 0));
		} else {
			md5.update(((byte) 1));
		}
		// The status is hashed as decimal text, for example 200 becomes the bytes of "200".
		md5.update(Integer.toString(statusCode).getBytes());
		md5.update(payload);
		// Headers are part of the hash, so an added download or CORS header changes it even when
		// the payload is equal.
		md5.update(customHeaders.toString().getBytes());

		// An MD5 digest is 16 bytes, which gives 32 hex characters.
		return StringUtils.encodeAsHex(md5.digest());
	}

	/** Turns the file download handling on */
	public void addFileDownloadHeader() {
		addCustomHeader("Content-Disposition", "attachment");
	}

	/**
	 * Returns a copy of this result which allows every origin to access this
	 * resource. This is usually <b> not</b> recommended for security reasons.
	 */
	public HttpResult withCorsAllowAllHeader() {
		HttpResult clone = new HttpResult(this);
		clone.addCustomHeader("Access-Control-Allow-Origin", "*");
		return clone;
	}

	/**
	 * Same as {@link #addFileDownloadHeader} assuming, that you have verified
	 * that the filename is safe beforehand. See
	 * {@link org.solmerio.engine.service.handler.HttpRequestUtils#toSafeFilename(String)}.
	 */
	public void addUnsafeFileDownloadHeader(String filename) {
		// The filename goes between the quotes verbatim. Only the filename passes through
		// toSafeFilename in the two-argument overload.
		addCustomHeader("content-disposition", "attachment; filename=\"" + filename + "\"");
	}

	/**
	 * Turns the file download handling on, with filename. The filename is made
	 * safe using
	 * {@link org.solmerio.engine.service.handler.HttpRequestUtils#toSafeFilename(String)}.
	 *
	 * @param filename
	 *            the filename to be set in the header
	 * @param fileExtension
	 *            the extension of the file type without .
	 */
	public void addFileDownloadHeader(String filename, String fileExtension) {
		// Only the name is passed through toSafeFilename. The extension is appended unchanged.
		filename = HttpRequestUtils.toSafeFilename(filename);
		addUnsafeFileDownloadHeader(filename + "." + fileExtension);
	}

	/** Creates a result which sends a 303-redirect with the given relative location. */
	public static HttpResult createRedirect(String relativeLocation, ISolmeRioServiceInfo info) {
		return createRedirect(relativeLocation, info.getServerConfiguration().getUrlPrefix());
	}

	/**
	 * Creates a result which sends a 303-redirect with the given relative
	 * location. The redirect is to be made to the same host and will use the
	 * given url prefix for setting the location.
	 */
	public static HttpResult createRedirect(String relativeLocation, String urlPrefix) {
		// The redirect has an empty plain body. Clients follow the Location header with a GET
		// because of the 303.
		HttpResult result = new HttpResult(EMimeType.PLAIN, "");

		result.setStatusCode(HttpServletResponse.SC_SEE_OTHER);

		// Example: prefix "/app/" becomes "app/", and relative "/projects" becomes
		// "/app/projects". An empty prefix gives "/projects".
		urlPrefix = StringUtils.stripSuffix(StringUtils.stripPrefix(urlPrefix, "/"), "/");
		if (!StringUtils.isEmpty(urlPrefix)) {
			urlPrefix = urlPrefix + "/";
		}

		String location = "/" + urlPrefix + StringUtils.stripPrefix(relativeLocation, "/");
		result.addCustomHeader("Location", location);
		return result;
	}

}
