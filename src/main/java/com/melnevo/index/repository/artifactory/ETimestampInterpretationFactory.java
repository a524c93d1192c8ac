/*
 * Turns a descriptor of the form "kind:parameter" into an ITimestampInterpretation that maps an
 * extracted string to epoch milliseconds. createFromDescriptor splits off the kind, looks up the
 * constant while ignoring case, and hands the remainder to that constant's createFromParameter.
 * DATE and TIMESTAMP work only on the string, while SVN and GIT first resolve credentials by id
 * through the provider and then delegate. Interpretations that hold resources override close.
 */
package com.melnevo.index.repository.artifactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Interpretation of the timestamp name.
 */
public enum ETimestampInterpretationFactory {

	/** Uses a date pattern. */
	DATE {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException {
			final SimpleDateFormat dateFormat;
			try {
				// A malformed date pattern throws IllegalArgumentException here, so the error
				// shows up when the interpretation is built, during validation, and not later
				// during parsing.
				dateFormat = new SimpleDateFormat(parameter);
			} catch (IllegalArgumentException e) {
				throw new RepositoryException("Invalid date format '" + parameter + "': " + e.getMessage(), e);
			}
			return new ITimestampInterpretation() {
				@Override
				public long interpretTimestamp(String value) throws RepositoryException {
					try {
						// The date is read in the JVM's default time zone;
						// DateFormat.parse(String) ignores any text after the part it matched.
						return dateFormat.parse(value).getTime();
					} catch (ParseException e) {
						throw new RepositoryException(
								"Could no parse date value '" + value + "': " + e.getMessage());
					}
				}
			};
		}
	},

	/** Uses a timestamp. */
	TIMESTAMP {
		@Override
		protected ITimestampInterpretation createFromParameter(final String parameter,
				IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException {
			final long factor;
			// The unit name is matched case-sensitively, so "Seconds" is rejected even though the
			// kind before the colon is not case-sensitive.
			switch (parameter) {
			case TIMESTAMP_SECONDS:
				// Seconds are scaled to milliseconds: "1700000000" with factor 1000 gives
				// 1700000000000.
				factor = 1000;
				break;
			case TIMESTAMP_MILLIS:
				factor = 1L;
				break;
			default:
				throw new RepositoryException("Invalid timestamp parameter '" + parameter + "'.");
			}

			return new ITimestampInterpretation() {
				@Override
				public long interpretTimestamp(String value) throws RepositoryException {
					try {
						return Long.parseLong(value) * factor;
					} catch (NumberFormatException e) {
						throw new RepositoryException(
								"Could no parse timestamp value '" + value + "': " + e.getMessage());
					}
				}
			};
		}
	},

	/** Uses an SVN revision. */
	SVN {
		@Override
		protected ITimestampInterpretation createFromParameter(
				final String parameter, IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException {

			// Here the parameter is a credentials id, not a format.
			return new SvnTimestampInterpretation(resolveCredentials(parameter, externalCredentialsProvider));
		}
	},

	/** Uses a git commit hash. */
	GIT {
		@Override
		protected ITimestampInterpretation createFromParameter(
				final String parameter, IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException {

			// As with SVN, the parameter names the credentials of the git repository.
			return new GitTimestampInterpretation(resolveCredentials(parameter, externalCredentialsProvider));
		}
	};

	/** Timestamp in seconds. (Unix style) */
	private static final String TIMESTAMP_SECONDS = "seconds";

	/** Timestamp in milliseconds. */
	private static final String TIMESTAMP_MILLIS = "millis";

	/** Creates the interpretation for the given string descriptor. */
	public static ITimestampInterpretation createFromDescriptor(String descriptor,
			IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException {
		// A limit of 2 splits only at the first colon, so "date:HH:mm" gives kind "date" and
		// parameter "HH:mm".
		String[] parts = descriptor.split(":", 2);
		if (parts.length < 2) {
			// throwInvalidException always throws, so execution never continues past this line
			// with a single part.
			throwInvalidException(descriptor, "missing colon!");
		}

		// Matching ignores case, so "git" and "GIT" both pick GIT; an unknown kind yields null,
		// which is checked next.
		ETimestampInterpretationFactory value = EnumUtils.valueOfIgnoreCase(
				ETimestampInterpretationFactory.class, parts[0]);

		if (value == null) {
			throwInvalidException(descriptor, "Unknown interpretation: '" + parts[0] + "'");
		}
		return value.createFromParameter(parts[1], externalCredentialsProvider);
	}

	/**
	 * Creates the interpretation from the given parameter.
	 *
	 * @param parameter                   parameter descriptor, will never be <code>null</code>. */
	protected abstract ITimestampInterpretation createFromParameter(String parameter,
			IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException;

	/** Resolves a repository information for the given name. */
	static ExternalCredentials resolveCredentials(String id, IExternalCredentialsProvider externalCredentialsProvider)
			throws RepositoryException {
		try {
			ExternalCredentials credentials = externalCredentialsProvider.getExternalCredentials(id);
			// A missing id is turned into an error here instead of handing null credentials to the
			// interpretation.
			if (credentials == null) {
				throw new RepositoryException("Credentials with id " + id + " not found!");
			}
			return credentials;
		} catch (StorageException e) {
			// Storage failures of the provider are wrapped in the repository exception callers
			// already handle.
			throw new RepositoryException(e);
		}
	}

	/** Throws an exception */
	private static void throwInvalidException(String descriptor, String message) throws RepositoryException {
		throw new RepositoryException("Invalid timestamp interpretation '" + descriptor + "': "
				+ message);
	}

	/** Interpretation interface. */
	public interface ITimestampInterpretation {

		/** Interprets a timestamp based on a string. */
		long interpretTimestamp(String value) throws RepositoryException;

		/** Closes the interpretation, releasing any underlying resources. */
		default void close() {
		}
	}
}
