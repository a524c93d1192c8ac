package org.solmerio.lib.simulink.builder;

/** Options for reading a Simulink model. */
public class ModelBuildingParameters {

	/**
	 * Whether the encoding of MDL files is taken from their
	 * SavedCharacterEncoding (else, or if unknown, UTF-8 is assumed).
	 */
	private boolean guessMdlEncoding = false;

	/** Whether lines with an open end are kept. */
	private boolean preserveUnconnectedLines = false;

	/** Sets whether the encoding of MDL files is taken from the file; returns this. */
	public ModelBuildingParameters setGuessMdlEncoding(boolean guessMdlEncoding) {
		this.guessMdlEncoding = guessMdlEncoding;
		return this;
	}

	/** Returns whether the encoding of MDL files is taken from the file. */
	public boolean isGuessMdlEncoding() {
		return guessMdlEncoding;
	}

	/** Sets whether lines with an open end are kept; returns this. */
	public ModelBuildingParameters setPreserveUnconnectedLines(boolean preserveUnconnectedLines) {
		this.preserveUnconnectedLines = preserveUnconnectedLines;
		return this;
	}

	/** Returns whether lines with an open end are kept. */
	public boolean isPreserveUnconnectedLines() {
		return preserveUnconnectedLines;
	}
}
