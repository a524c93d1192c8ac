package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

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

	/** Creates the analysis result stored for the element from this info. */
	public abstract ExternalAnalysisResult<?> createAnalysisResult();

	/**
	 * Creates the analysis result with the locations adjusted to the current
	 * content of the element; infos without locations need no adjustment.
	 */
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(LocationAdjuster locationAdjuster,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster, ILogger logger)
			throws SolmeRioException {
		return createAnalysisResult();
	}

}
