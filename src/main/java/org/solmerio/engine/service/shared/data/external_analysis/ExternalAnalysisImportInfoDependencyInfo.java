/*
 * Wraps one ExternalDependencyInfo under a uniform path so it can be turned into an
 * ExternalAnalysisResultDependencyInfo. The plain result passes the stored info through unchanged.
 * The adjusted result hands it to the caller's dependency adjuster and wraps whatever that
 * returns, and ignores the location adjuster, findings adjuster and logger.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link ExternalAnalysisImportInfo} class for {@link ExternalDependencyInfo}.
 */
public class ExternalAnalysisImportInfoDependencyInfo
		extends ExternalAnalysisImportInfo<ExternalDependencyInfo> {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructor stores the given reference without copying it.
	 */
	private final ExternalDependencyInfo dependencyInfo;

	public ExternalAnalysisImportInfoDependencyInfo(String uniformPath,
			ExternalDependencyInfo dependencyInfo) {
		super(uniformPath);
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}

	@Override
	public ExternalAnalysisResultDependencyInfo createAnalysisResult() {
		return new ExternalAnalysisResultDependencyInfo(dependencyInfo);
	}

	@Override
	public ExternalAnalysisResultDependencyInfo createAdjustedAnalysisResult(
			LocationAdjuster locationAdjuster,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster,
			ILogger logger) {
		// The adjuster's return value is wrapped as it is, so a null from the adjuster gives a
		// result holding null; the dependencyInfo field itself is never replaced.
		return new ExternalAnalysisResultDependencyInfo(
				dependencyAdjuster.apply(dependencyInfo));
	}

}
