package org.solmerio.engine.sourcecode.coverage;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Base class of processors that read coverage reports and annotate the source code elements of
 * their languages with the line coverage (under {@link #KEY}), found by the qualified source file
 * name the reports use.
 */
public abstract class LineCoverageAnalyzerBase extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** The key of the line coverage. */
	public static final String KEY = "line-coverage";

	/** The languages analyzed. */
	private final Set<ELanguage> languages;

	/** The coverage reports. */
	private final List<ITextElement> coverageReports = new ArrayList<>();

	/** The coverage read from the reports. */
	private CoverageInfoRetriever retriever;

	/** Constructor. */
	protected LineCoverageAnalyzerBase(Set<ELanguage> languages) {
		this.languages = EnumSet.copyOf(languages);
	}

	/** Adds the coverage reports of the resource. */
	@ASolmeRioParameter(name = "coverage-report", minOccurrences = 1, description = "The coverage reports.")
	public void addCoverageReports(ITextResource reports) {
		coverageReports.addAll(ResourceTraversalUtils.listTextElements(reports));
	}

	/** {@inheritDoc} */
	@Override
	protected void setUp(ITokenResource root) throws SolmeRioException {
		retriever = new CoverageInfoRetriever();
		for (ITextElement report : coverageReports) {
			parseCoverageReport(report, retriever);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		if (!languages.contains(element.getLanguage())) {
			return;
		}
		String sourceName = getQualifiedSourceFileName(element);
		if (retriever.hasLineCoverage(sourceName)) {
			LineCoverageInfo coverage = retriever.getOrCreateLineCoverageInfo(sourceName);
			adjustCoverageToEntity(element, coverage);
			element.setValue(KEY, coverage);
		}
	}

	/** Reads the coverage of the report into the retriever. */
	protected abstract void parseCoverageReport(ITextElement coverageReport, CoverageInfoRetriever retriever)
			throws SolmeRioException;

	/** Returns the name under which the reports name the element's source file. */
	protected abstract String getQualifiedSourceFileName(ITokenElement element) throws SolmeRioException;

	/** Adjusts the coverage read for the element to its statements. */
	protected abstract void adjustCoverageToEntity(ITokenElement element, LineCoverageInfo coverage)
			throws SolmeRioException;

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { KEY };
	}
}
