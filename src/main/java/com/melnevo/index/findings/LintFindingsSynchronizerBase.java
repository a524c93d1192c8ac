package com.melnevo.index.findings;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class for running Lint tools.
 */
public abstract class LintFindingsSynchronizerBase extends FindingsSynchronizerBase {

	/** The partition in which the findings should be stored. */
	private final String partition;

	/** Limits the analyzed files to files with these extensions. */
	private final Set<String> fileExtensions;

	/**
	 * Constructor.
	 *
	 * @param partition
	 *            The partition in which the findings should be stored.
	 * @param fileExtensions
	 *            The Lint processor will only be executed on files with one of the
	 *            given extensions
	 */
	protected LintFindingsSynchronizerBase(String partition, Collection<String> fileExtensions) {
		this.partition = partition;
		// Copied into a set so later changes to the caller's collection have no effect and lookups
		// are constant time.
		this.fileExtensions = new HashSet<>(fileExtensions);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Extensions are compared exactly as getExtension returns them, with no case
		// normalization.
		List<String> keysToAnalyze = CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> fileExtensions.contains(UniformPathUtils.getExtension(uniformPath)));

		ListMap<String, IndexFinding> findings = new ListMap<>();
		// Lint is skipped when no changed file matches, but synchronization still runs with an
		// empty map.
		if (!keysToAnalyze.isEmpty()) {
			List<TokenElementInfo> values = contentIndex.getValues(keysToAnalyze);
			Optional<String> report = executeLint(values);
			// A missing report is treated the same as a report with no findings.
			if (report.isPresent()) {
				findings = parseReport(report.get());
			}
		}

		synchronizeFindings(findings, partition);
		return null;
	}

	/**
	 * Extension point for sub classes. Execute the Lint processor or whatever is
	 * necessary to create a report.
	 *
	 * @param tokenElements
	 *            The token element that the report should cover.
	 */
	protected abstract Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException;

	/**
	 * Extension point for sub classes. Parse the textual report and store the
	 * findings in the returned map.
	 */
	protected abstract ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException;

}
