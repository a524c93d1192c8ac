package com.melnevo.index.audit.analysis.copyrightlicense;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

/** Stores information about the given license type found in the comment. */
public class LicenseInfoElement implements Serializable, Comparable<LicenseInfoElement>{

	private static final long serialVersionUID = 1L;

	/** The type of the license. */
	private final ELicenseType licenseType;

	/** The line number on which the comment starts. */
	private final int lineNumber;

	/** The comment which is associated to this element. */
	@XStreamOmitField
	private final String comment;

	/** The uniform path for which this element is associated. */
	private final String uniformPath;

	/** The constructor of the element. */
	public LicenseInfoElement(String uniformPath, String comment, ELicenseType licenseType, int lineNumber) {
		this.uniformPath = uniformPath;
		// The comment is excluded from XStream serialization, so getComment can return null on an
		// instance read back through XStream.
		this.comment = comment;
		this.lineNumber = lineNumber;
		this.licenseType = licenseType;
	}

	/** Returns the comment which was found on the given line. */
	public String getComment() {
		return comment;
	}

	/** Returns the license type which is used on this element. */
	public ELicenseType getLicenseType() {
		return licenseType;
	}

	/** Returns the line number where this element's comment starts. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Returns the uniform path for which this element exists. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(LicenseInfoElement o) {
		// Only the license type is compared, so two elements with different paths, lines or
		// comments compare as 0.
		return this.licenseType.compareTo(o.licenseType);
	}
}
