package com.melnevo.service.admin.backup.s3;

import com.google.common.base.MoreObjects;

import java.net.URI;
import java.util.Objects;

/** Parses an S3 URI string into its parts. */
class S3UriParser {

	/** Parses an S3 URI to extract all parts. */
	static ParsedUri parseUri(URI uri) {
		String endpoint = parseEndpoint(uri);

		String userInfo = uri.getUserInfo();
		String accessKey = null;
		String secretKey = null;
		if (userInfo != null) {
			// The split uses the first colon, so "a:b:c" gives access key "a" and secret key
			// "b:c".
			int indexOfColon = userInfo.indexOf(':');
			accessKey = userInfo.substring(0, indexOfColon);
			secretKey = userInfo.substring(indexOfColon + 1);
		}

		// The split is at the first slash after the bucket, so the key keeps any further slashes:
		// "/bucket/dir/b.zip" gives "bucket" and "dir/b.zip".
		String path = uri.getPath().substring(1); // skip leading /
		int indexOfSlash = path.indexOf('/');
		String bucket = path.substring(0, indexOfSlash);
		String key = path.substring(indexOfSlash + 1);
		return new ParsedUri(endpoint, accessKey, secretKey, bucket, key);
	}

	private static String parseEndpoint(URI uri) {
		String scheme = mapScheme(uri);

		StringBuilder endpoint = new StringBuilder();
		endpoint.append(scheme).append("://");
		endpoint.append(uri.getHost());
		// URI.getPort() returns -1 when no port is written, so a port is added only when the URI
		// states one explicitly.
		if (uri.getPort() >= 0) {
			endpoint.append(':').append(uri.getPort());
		}

		return endpoint.toString();
	}

	private static String mapScheme(URI uri) {
		if (uri.getScheme() == null) {
			throw new IllegalArgumentException("Null URI scheme");
		}
		// Only these two schemes are accepted; they map to plain HTTP or HTTPS for the endpoint.
		// Any other scheme is rejected with IllegalArgumentException.
		switch (uri.getScheme()) {
			case "s3+http":
				return "http";
			case "s3+https":
				return "https";
			default:
				throw new IllegalArgumentException("Unsupported URI scheme: " + uri.getScheme());
		}
	}

	/** A successfully parsed URI. */
	static class ParsedUri {

		private final String endpoint;

		private final String accessKey;

		private final String secretKey;

		private final String bucket;

		private final String key;

		ParsedUri(String endpoint, String accessKey, String secretKey, String bucket, String key) {
			// Endpoint, bucket and key must be non-null. Both keys may be null, which makes
			// S3BackupTarget fall back to stored or anonymous credentials.
			this.endpoint = Objects.requireNonNull(endpoint);
			this.accessKey = accessKey;
			this.secretKey = secretKey;
			this.bucket = Objects.requireNonNull(bucket);
			this.key = Objects.requireNonNull(key);
		}

		/** Constructor for anonymous access points. */
		public ParsedUri(String endpoint, String bucket, String key) {
			this(endpoint, null, null, bucket, key);
		}

		public String getEndpoint() {
			return endpoint;
		}

		public String getAccessKey() {
			return accessKey;
		}

		public String getSecretKey() {
			return secretKey;
		}

		public String getBucket() {
			return bucket;
		}

		public String getKey() {
			return key;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(endpoint, accessKey, secretKey, bucket, key);
		}

		@Override
		public final boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null) {
				return false;
			}
			if (!(other instanceof ParsedUri)) {
				return false;
			}
			ParsedUri that = (ParsedUri) other;
			return Objects.equals(endpoint, that.endpoint)
					&& Objects.equals(accessKey, that.accessKey)
					&& Objects.equals(secretKey, that.secretKey)
					&& Objects.equals(bucket, that.bucket)
					&& Objects.equals(key, that.key);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("endpoint", endpoint)
					.add("accessKey", accessKey)
					.add("secretKey", secretKey)
					.add("bucket", bucket)
					.add("key", key)
					.omitNullValues()
					.toString();
		}

	}

}
