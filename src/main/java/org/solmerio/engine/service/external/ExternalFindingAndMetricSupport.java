/*
 * Turns each text element of one text resource tree into import records for an external analysis:
 * findings, metric values and line coverage, all keyed by one upload path. Keys are set through
 * addFindingsKey, addCoverageKey and addMetricKey, and onBeforeGenerate fills empty finding and
 * coverage key lists from the root's display list, so it has to run before elements are processed.
 * For each element, generateExternalAnalysisImportInfo derives the path with determinePath,
 * collects findings whose location matches the element, merges coverage values and reads one value
 * per metric key. A record is added only for parts that have content, and the root is read back
 * from the single registered input.
 */
package org.solmerio.engine.service.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.commons.pattern.PatternTransformationList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.APipelineSource;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A provider for findings and metrics imported from an external analysis.
 * 
 */
public class ExternalFindingAndMetricSupport
		extends
		ExternalAnalysisInfoProviderBase<ITextElement, ExternalFindingAndMetricSupport.ExternalFindingAndMetricInput> {

	/** A single element based external finding and metric input. */
	public class ExternalFindingAndMetricInput extends
			ExternalAnalysisInfoInputBase<ITextResource, ITextElement> {

		/**
		 * Creates a new input instance.
		 */
		private ExternalFindingAndMetricInput(ITextResource root) {
			super(root);
		}

		/**
		 * Provides the text elements in the tree.
		 */
		@Override
		public Iterator<ITextElement> iterator() {
			// Lists the text elements of the whole tree below the root, so each of them can be
			// turned into import records.
			return ResourceTraversalUtils.listTextElements(getRoot())
					.iterator();
		}
	}

	/** The keys to search for findings. */
	private final List<String> findingKeys = new ArrayList<String>();

	/** The keys to search for coverage information. */
	private final List<String> coverageKeys = new ArrayList<String>();

	/** Keys to search for metrics. */
	private final List<String> metricKeys = new ArrayList<String>();

	/** If we're trying to discard the project name prefix prior to export */
	@ASolmeRioFieldParameter(parameter = "discard-project-prefix", attribute = "value", description = "If this is set, the project part of the unified path is stripped prior to upload.", optional = true)
	public boolean discardProjectName = false;

	/** If we're transforming the paths prior to export */
	@ASolmeRioFieldParameter(parameter = "path-transformations", attribute = "ref", description = "If this is set, all paths are transformed by this prior to upload.", optional = true)
	public PatternTransformationList pathTransformations = null;

	/**
	 * The processed input.
	 */
	@ASolmeRioParameter(name = "input", minOccurrences = 0, maxOccurrences = 1, description = "The input this processor works on.")
	public void setRoot(
			@ASolmeRioAttribute(name = "ref", description = "Reference to the generating processor.") @APipelineSource ITextResource input) {
		// Wraps the resource in an input; getRoot later reads the root back from the registered
		// input, and this parameter allows at most one.
		this.addInput(new ExternalFindingAndMetricInput(input));
	}

	/** Sets a key to search for findings. */
	@ASolmeRioParameter(name = "findings", description = "Sets the keys to search for findings. If none is given, the display list is used.")
	public void addFindingsKey(
			@ASolmeRioAttribute(name = "key", description = "A key.") String key) {
		// Duplicates are not filtered, so the same key given twice yields the findings stored
		// under it twice.
		findingKeys.add(key);
	}

	/** Sets a key to search for coverage information. */
	@ASolmeRioParameter(name = "coverage", description = "Sets the keys to search for coverage information. If none is given, the display list is used.")
	public void addCoverageKey(
			@ASolmeRioAttribute(name = "key", description = "A key.") String key) {
		// A non-empty list here stops onBeforeGenerate from replacing it with the display list
		// keys.
		coverageKeys.add(key);
	}

	/** Adds a key to search for metrics. */
	@ASolmeRioParameter(name = "metric", description = "Sets the keys to search for metrics to upload. The key must be named like the metric partition in Melnevo, to which to upload this metric.")
	public void addMetricKey(
			@ASolmeRioAttribute(name = "key", description = "A key.") String key) {
		// Metric keys get no display list fallback; with none set, no metric record is produced.
		metricKeys.add(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onBeforeGenerate() {
		// Without an input there is no display list to fall back on, so the key lists stay as
		// configured.
		if (getRoot() == null) {
			return;
		}

		// The fallback reads the display list of the root node; metric keys are not filled from
		// it.
		UnmodifiableList<String> keyList = NodeUtils.getDisplayList(getRoot())
				.getKeyList();
		// Only an empty list is filled, so configured keys are never mixed with display list keys,
		// and a repeated call finds the list filled and adds nothing.
		if (findingKeys.isEmpty()) {
			findingKeys.addAll(keyList);
		}
		if (coverageKeys.isEmpty()) {
			coverageKeys.addAll(keyList);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos generateExternalAnalysisImportInfo(
			ILogger logger, ExternalFindingAndMetricInput input,
			ITextElement element) throws SolmeRioException {
		// Computed once, so the findings, metrics and coverage of this element all carry the same
		// upload path.
		String path = determinePath(element);

		List<DetachedFinding> findings = extractFindings(logger, element, path);
		LineCoverageInfo coverageInfo = extractCoverageInfo(element);

		// Every metric key gets an entry even when the element holds no value for it, so the
		// metrics record exists whenever at least one metric key is configured.
		PairList<String, Serializable> metrics = new PairList<String, Serializable>();
		for (String key : metricKeys) {
			metrics.add(key,
					NodeUtils.getValue(element, key, Serializable.class));
		}

		ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();

		// The findings record also carries the element's unfiltered text content; an element with
		// no findings, no metric keys and no coverage yields an empty result.
		if (!findings.isEmpty()) {
			importInfos
					.addInfo(new ExternalAnalysisImportInfoFindings(path,
							findings, element.getUnfilteredTextContent()));
		}

		if (!metrics.isEmpty()) {
			importInfos.addInfo(new ExternalAnalysisImportInfoMetrics(path,
					metrics));
		}

		// Null when no coverage key held a LineCoverageInfo value.
		if (coverageInfo != null) {
			importInfos.addInfo(new ExternalAnalysisImportInfoLineCoverage(
					path, coverageInfo));
		}

		return importInfos;
	}

	/** Returns the root resource. */
	public ITextResource getRoot() {
		ExternalFindingAndMetricInput input = CollectionUtils
				.getAny(getInput());
		// Covers the case where no input was set, so callers such as onBeforeGenerate receive null
		// instead of failing.
		if (input == null) {
			return null;
		}
		return input.getRoot();
	}

	/**
	 * Extracts the line coverage information of the element, or <code>null</code>
	 * if no such information is available.
	 */
	private LineCoverageInfo extractCoverageInfo(ITextElement element) {
		// Stays null until a matching value is found, which lets the caller skip the coverage
		// record.
		LineCoverageInfo result = null;
		for (String key : coverageKeys) {
			Object value = element.getValue(key);
			// Keys whose value is absent or of another type are ignored.
			if (!(value instanceof LineCoverageInfo)) {
				continue;
			}

			LineCoverageInfo extractedCoverage = (LineCoverageInfo) value;
			// The merged result takes its method-accuracy flag from the first coverage found. For
			// keys A and B that both hold coverage, the result is created with A's flag, and then
			// A's and B's lines are added, whatever B's flag is.
			if (result == null) {
				result = new LineCoverageInfo(
						extractedCoverage.isMethodAccurate());
			}

			result.addAll(extractedCoverage);
		}
		return result;
	}

	/** Extracts the findings from the given element. */
	@SuppressWarnings("unchecked")
	private List<DetachedFinding> extractFindings(ILogger logger,
			ITextElement element, String replacementPath)
			throws SolmeRioException {
		List<DetachedFinding> findings = new ArrayList<>();
		for (String key : findingKeys) {
			// A key with no value yields an empty list, so missing keys are skipped.
			for (Object item : NodeUtils.getValue(element, key,
					Collection.class, Collections.emptyList())) {

				DetachedFinding finding = asDetachedFinding(item);
				// Items that are neither a DetachedFinding nor a Finding are dropped.
				if (finding == null) {
					continue;
				}

				// A finding whose location names another element is logged and skipped rather than
				// uploaded under this element's path.
				if (!finding.getLocation().getUniformPath()
						.equals(element.getUniformPath())) {
					logger.warn("Encountered finding attached to "
							+ element.getUniformPath()
							+ " but with location for "
							+ finding.getLocation().getUniformPath());
					continue;
				}

				// The location is replaced only after the check, because the check compares
				// against the element's original uniform path, while the new location uses the
				// transformed upload path. For an item that already was a DetachedFinding, this
				// changes that same object.
				finding.setLocation(cleanLocation(finding.getLocation(),
						replacementPath));
				findings.add(finding);
			}
		}

		return findings;
	}

	/** Returns a detached finding instance, or <code>null</code>. */
	private static DetachedFinding asDetachedFinding(Object item) {
		// An existing DetachedFinding is returned as the same instance, while a Finding is wrapped
		// in a new DetachedFinding.
		if (item instanceof DetachedFinding) {
			return (DetachedFinding) item;
		}

		if (item instanceof Finding) {
			return new DetachedFinding((Finding) item);
		}

		return null;
	}

	/**
	 * Creates a copy of the location that uses the replacement path. Only plain
	 * element locations and text region locations are supported.
	 */
	private static ElementLocation cleanLocation(ElementLocation location, String replacementPath)
			throws SolmeRioException {
		// Exact class comparison rather than instanceof, so any subclass of either location type
		// reaches the exception below.
		if (location.getClass() == ElementLocation.class) {
			// Both path arguments get the replacement path, and the old location's paths are
			// discarded.
			return new ElementLocation(replacementPath, replacementPath);
		}

		if (location.getClass() == TextRegionLocation.class) {
			TextRegionLocation regionLocation = (TextRegionLocation) location;
			// Raw offsets and lines are copied unchanged; only the paths are replaced.
			return new TextRegionLocation(replacementPath, replacementPath,
					regionLocation.getRawStartOffset(),
					regionLocation.getRawEndOffset(),
					regionLocation.getRawStartLine(),
					regionLocation.getRawEndLine());
		}

		// The exception propagates through extractFindings and generateExternalAnalysisImportInfo,
		// so one unsupported location fails the whole element.
		throw new SolmeRioException(
				"Unsupported kind of finding location: " + location.getClass());
	}

	/**
	 * Determines the path as used in the upload for the provided ITextElement
	 */
	private String determinePath(ITextElement element) {
		String path = element.getUniformPath();
		// Project stripping runs before the transformations, so the transformation patterns see
		// the path without its project part.
		if (discardProjectName) {
			path = UniformPathUtils.stripProject(path);
		}
		if (pathTransformations != null) {
			path = pathTransformations.applyTransformation(path);
		}
		return path;
	}
}
