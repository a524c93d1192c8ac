package com.melnevo.service.findings;

/** The formats in which finding lists can be downloaded; exported to the UI. */
public enum EFindingsExportFormat {

	/** Comma separated values. */
	CSV("csv");

	/** The file extension. */
	private final String fileExtension;

	/** Constructor. */
	EFindingsExportFormat(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/** Returns the file extension. */
	public String getFileExtension() {
		return fileExtension;
	}
}
