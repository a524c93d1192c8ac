package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/**
 * A base class for all data types that can be delivered from external analysis runs.
 */
public abstract class ExternalAnalysisImportInfo<ImportType> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The uniformPath of the corresponding element.
	 */
	protected String uniformPath;

	/** Constructor */
	public ExternalAnalysisImportInfo(String uniformPath) {
		// The path is stored as given, with no check or normalization, and setUniformPath can
		// replace it later.
		this.uniformPath = uniformPath;
	}

	/** Returns the data. */
	public abstract ImportType getData();

	/**
	 * Gets the uniform path of the element to which this information should be
	 * associated.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Sets the uniform path */
	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

}
