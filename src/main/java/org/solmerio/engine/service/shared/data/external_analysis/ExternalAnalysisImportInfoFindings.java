package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link ExternalAnalysisImportInfo} class for {@link DetachedFinding}s.
 */
public class ExternalAnalysisImportInfoFindings
		extends ExternalAnalysisImportInfo<List<DetachedFinding>> {

	private static final long serialVersionUID = 1L;

	private final List<DetachedFinding> findings;

	@Nullable
	private final String content;

	/**
	 * Creates a new instance without content.
	 * 
	 * @see #ExternalAnalysisImportInfoFindings(String, List, String)
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath,
			List<DetachedFinding> findings) {
		this(uniformPath, findings, null);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param content
	 *            The content of the file for which these findings were
	 *            generated. May be <code>null</code>.
	 * @see #getContent()
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath,
			List<DetachedFinding> findings, String content) {
		super(uniformPath);
		// Copied so that adjust, filter and merge can clear and refill this list without touching
		// the caller's list, even if that list is unmodifiable.
		this.findings = new ArrayList<>(findings);
		this.content = content;
	}

	/** Adjusts findings with the location adjuster. */
	public synchronized void adjustFindings(LocationAdjuster adjuster) {
		// Snapshot first because the loop refills the same list it reads. Findings whose location
		// the adjuster maps to null are dropped. Kept findings are changed in place, so other
		// holders of them see the new location.
		List<DetachedFinding> copiedFindings = new ArrayList<>(findings);
		findings.clear();
		for (DetachedFinding finding : copiedFindings) {
			ElementLocation newLocation = adjuster
					.adjustLocation(finding.getLocation());
			if (newLocation != null) {
				finding.setLocation(newLocation);
				findings.add(finding);
			}
		}
	}

	/** Removes all findings from this info that do not match the keepPredicate. */
	public void filterFindings(Predicate<? super DetachedFinding> keepPredicate) {
		// Filters into a separate list before clearing, so the order of kept findings is
		// preserved.
		List<DetachedFinding> findingsToKeep = new ArrayList<>(
				CollectionUtils.filter(findings, keepPredicate));
		findings.clear();
		findings.addAll(findingsToKeep);
	}

	@Override
	public List<DetachedFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Returns the content of the file for which these findings were generated. */
	public String getContent() {
		return content;
	}

	/** Merge findings of another info object with this objects findings. */
	public void mergeFindings(ExternalAnalysisImportInfoFindings other) {
		// Duplicates are not removed, and the finding objects are shared with the other info.
		findings.addAll(other.findings);
	}

	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		// Always throws. Callers must use createAdjustedAnalysisResult.
		throw new UnsupportedOperationException(
				"Findings always need to be adjusted before creating an analysis result. Please call createAdjustedAnalysisResult instead.");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ExternalAnalysisResultFindings createAdjustedAnalysisResult(
			LocationAdjuster locationAdjuster,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster,
			ILogger logger) throws SolmeRioException {
		// The raw cast passes the adjuster's List<IndexFinding> on without a generic check. The
		// location adjuster, dependency adjuster and logger are unused.
		return new ExternalAnalysisResultFindings(
				(List) findingsAdjuster.apply(findings));
	}

}
