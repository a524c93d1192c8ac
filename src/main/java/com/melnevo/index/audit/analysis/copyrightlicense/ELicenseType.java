package com.melnevo.index.audit.analysis.copyrightlicense;

import java.util.Locale;

/**
 * Types of licenses named in copyright comments, ordered from the most to the least critical for the reuse of the
 * code: a strong copyleft comes first, an unrecognized license last.
 */
public enum ELicenseType {

	/** GNU General Public License (including the Affero variant). */
	GPL,

	/** GNU Lesser General Public License. */
	LGPL,

	/** Eclipse Public License. */
	EPL,

	/** Mozilla Public License. */
	MPL,

	/** Apache License. */
	APACHE,

	/** BSD License. */
	BSD,

	/** MIT License. */
	MIT,

	/** A copyright or license comment that names none of the licenses above. */
	UNKNOWN;

	/** Returns the type of the license named in the given comment. */
	public static ELicenseType getLicenseType(String comment) {
		String text = comment.toLowerCase(Locale.ROOT);
		if (text.contains("lesser general public license") || text.contains("lgpl")) {
			return LGPL;
		}
		if (text.contains("general public license") || text.contains("gpl")) {
			return GPL;
		}
		if (text.contains("eclipse public license")) {
			return EPL;
		}
		if (text.contains("mozilla public license")) {
			return MPL;
		}
		if (text.contains("apache license")) {
			return APACHE;
		}
		if (text.contains("bsd")) {
			return BSD;
		}
		if (text.contains("mit license")) {
			return MIT;
		}
		return UNKNOWN;
	}
}
