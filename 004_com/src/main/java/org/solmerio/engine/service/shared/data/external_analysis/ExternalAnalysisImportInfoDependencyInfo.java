/*
 * Wraps one ExternalDependencyInfo together with the uniform path of the element it belongs to, so
 * the import can carry it as a serializable info. getData hands back exactly the object that was
 * given to the constructor.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * A class for import of externally gathered dependency analysis results.
 */
public class ExternalAnalysisImportInfoDependencyInfo extends ExternalAnalysisImportInfo<ExternalDependencyInfo> {

	private static final long serialVersionUID = 1L;

	/** The actual data */
	private final ExternalDependencyInfo dependencyInfo;

	/** Constructor */
	public ExternalAnalysisImportInfoDependencyInfo(String uniformPath, ExternalDependencyInfo dependencyInfo) {
		super(uniformPath);
		// The reference is stored without a copy, so later changes to that object show up through
		// getData.
		this.dependencyInfo = dependencyInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}
}
