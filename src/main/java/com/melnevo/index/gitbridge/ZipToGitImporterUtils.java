package com.melnevo.index.gitbridge;

/** Utility methods of the importers of exported ZIP files into Git. */
public class ZipToGitImporterUtils {

	/**
	 * Builds the email address of a user of the exporting system: the user name with characters not allowed in the
	 * local part of an address replaced, at the given domain.
	 */
	public static String buildEmail(String userName, String emailDomain, String replacement) {
		return userName.replaceAll("[^A-Za-z0-9._-]", replacement).toLowerCase() + "@" + emailDomain;
	}
}
