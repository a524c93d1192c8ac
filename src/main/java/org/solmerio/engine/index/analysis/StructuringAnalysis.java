package org.solmerio.engine.index.analysis;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexSynchronizer;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.resource.metrics.ChangeMetricsSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndexSynchronizer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.analysis.LOCAnalyzer;
import org.solmerio.engine.resource.analysis.NumberOfElementsCounter;
import org.solmerio.engine.resource.analysis.NumericMetricAnalyzerBase;
import org.solmerio.engine.resource.filters.ElementNameFilter;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.sourcecode.analysis.SLOCAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.CyclomaticComplexityAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.FindingsBasedMethodAssessor;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.ShallowParsedLongestStatementListAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.ShallowParsedStatementNestingDepthAnalyzer;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParsableResourceSelector;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * Runs the structuring analysis on the added or changed elements of the content
 * index.
 * <p>
 * The analysis consists of the element count, the LOC/SLOC analysis (on files
 * filtered by the '.architecture' name pattern), and the shallow-parsed
 * nesting depth, longest statement list and cyclomatic complexity analyses,
 * each of the latter followed by a {@link FindingsBasedMethodAssessor}. The
 * resulting change metrics, metrics and findings are written to the indexes
 * by dedicated synchronizer processors.
 * </p>
 */
@ASolmeRioProcessor
public class StructuringAnalysis extends ContentIndexInputProcessorBase {

	/**
	 * Findings write key to use.
	 */
	private static final String KEY = "findings";

	/** Lines of code of files before red findings are generated. */
	private double locRedThreshold;

	/** Lines of code of files before yellow findings are generated. */
	private double locYellowThreshold;

	/** Source lines of code of files before red findings are generated. */
	private double slocRedThreshold;

	/** Source lines of code of files before yellow findings are generated. */
	private double slocYellowThreshold;

	/** Lines of longest statement list before red findings are generated. */
	private double lslRedThreshold;

	/** Lines of longest statement list before yellow findings are generated. */
	private double lslYellowThreshold;

	/** Nesting before red findings are generated. */
	private double nestingRedThreshold;

	/** Nesting before yellow findings are generated. */
	private double nestingYellowThreshold;

	/** Complexity before red findings are generated. */
	private double complexityRedThreshold;

	/** Complexity before yellow findings are generated. */
	private double complexityYellowThreshold;

	/** {@link SolmeRioParam}. Sets the thresholds. */
	@ASolmeRioParameter(name = "thresholds", minOccurrences = 1, maxOccurrences = 1)
	public void setThresholds(
			@ASolmeRioAttribute(name = "loc-red") double locRedThreshold,
			@ASolmeRioAttribute(name = "loc-yellow") double locYellowThreshold,
			@ASolmeRioAttribute(name = "sloc-red") double slocRedThreshold,
			@ASolmeRioAttribute(name = "sloc-yellow") double slocYellowThreshold,
			@ASolmeRioAttribute(name = "lsl-red") double lslRedThreshold,
			@ASolmeRioAttribute(name = "lsl-yellow") double lslYellowThreshold,
			@ASolmeRioAttribute(name = "nesting-red") double nestingRedThreshold,
			@ASolmeRioAttribute(name = "nesting-yellow") double nestingYellowThreshold,
			@ASolmeRioAttribute(name = "complexity-red") double complexityRedThreshold,
			@ASolmeRioAttribute(name = "complexity-yellow") double complexityYellowThreshold) {
		this.locRedThreshold = locRedThreshold;
		this.locYellowThreshold = locYellowThreshold;
		this.slocRedThreshold = slocRedThreshold;
		this.slocYellowThreshold = slocYellowThreshold;
		this.lslRedThreshold = lslRedThreshold;
		this.lslYellowThreshold = lslYellowThreshold;
		this.nestingRedThreshold = nestingRedThreshold;
		this.nestingYellowThreshold = nestingYellowThreshold;
		this.complexityRedThreshold = complexityRedThreshold;
		this.complexityYellowThreshold = complexityYellowThreshold;

	}

	/**
	 * If true, the longest statement lists are counted in SLOC. So comment
	 * lines are ignored.
	 */
	private boolean lslSlocBased = false;

	/**
	 * If true, the longest statement lists are counted in statements.
	 */
	private boolean lslStatementBased = false;

	/** {@link SolmeRioParam} */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The metrics index. */
	private MetricsIndex metricsIndex;

	/** The previous metrics index. */
	private MetricsIndex previousMetricsIndex;

	/** The history index. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The history index.")
	public ElementHistoryIndex elementHistoryIndex;
	
	/** The index to synchronize the findings to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The index to read the schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** {@link SolmeRioParam} */
	@ASolmeRioParameter(name = "longest-statement-list", minOccurrences = 1, maxOccurrences = 1)
	public void setLslParameters(
			@ASolmeRioAttribute(name = "sloc-based") boolean lslSlocBased,
			@ASolmeRioAttribute(name = "statement-based") boolean lslStatementBased) {
		// The two LSL flags are independent. Both are passed to the longest statement list
		// analyzer.
		this.lslSlocBased = lslSlocBased;
		this.lslStatementBased = lslStatementBased;
	}

	/** {@link SolmeRioParam} */
	@ASolmeRioParameter(name = "metrics", minOccurrences = 1, maxOccurrences = 1)
	public void setMetricsIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The metrics index to synchronize") MetricsIndex metricsIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous metrics index") MetricsIndex previousMetricsIndex) {
		this.metricsIndex = metricsIndex;
		this.previousMetricsIndex = previousMetricsIndex;
	}

	/** {@link SolmeRioParam} */
	@ASolmeRioFieldParameter(parameter = "lsl-assessment-sloc-based", attribute = "value", optional = true)
	public boolean lslAssessmentSlocBased = false;

	/** {@link SolmeRioParam} */
	@ASolmeRioFieldParameter(parameter = "nesting-assessment-sloc-based", attribute = "value", optional = true)
	public boolean nestingAssessmentSlocBased = false;

	/** {@link SolmeRioParam} */
	@ASolmeRioFieldParameter(parameter = "complexity-assessment-sloc-based", attribute = "value", optional = true)
	public boolean complexityAssessmentSlocBased = false;

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Only added or changed keys of the content delta enter the scope, so each run analyses
		// just the elements touched by the current commit.
		ITokenResource scope = TokenElementIndexDeltaScope.createScope(
				contentIndex, contentDelta.getAddedOrChangedKeysAsStrings(),
				false);

		// The three analyses below each register their result tree here as a separate root. The
		// selector only combines them when process is called after all of them have run.
		TokenResourceSelector merge = new TokenResourceSelector();
		merge.init(getProcessorInfo());
		// Allowing empty input keeps a delta without any matching elements from aborting the run.
		merge.allowEmpty = true;

		// Run the element analyzer
		runElementCountAnalysis(cloneScope(scope), merge);

		// Run the LOC/SLOC analyzer
		runLocAnalysis(cloneScope(scope), merge);

		// Run the shallow-parsed analyzer
		runShallowParsedAnalysis(cloneScope(scope), merge);

		// All the analyses are done by this point, so their results are merged
		ITokenResource mergedScope = merge.process();

		// first, the change metrics
		storeChangeMetrics();

		// next the metrics
		storeMetrics(cloneScope(mergedScope));

		// finally the findings
		storeFindings(mergedScope);

		// The processor's result is Void. Its effects are the index writes made by the three store
		// steps.
		return null;
	}

	/**
	 * Runs element counter analyzer.
	 */
	private void runElementCountAnalysis(ITokenResource scope,
			TokenResourceSelector merge) throws SolmeRioException {
		NumberOfElementsCounter counter = new NumberOfElementsCounter();
		counter.init(getProcessorInfo());
		counter.setRoot(scope);

		// The element count result is merged as its own root, separate from the LOC and
		// shallow-parsed results.
		merge.addRoot((IResource) counter.process());
	}

	/**
	 * Runs LOC and SLOC analysis.
	 */
	private void runLocAnalysis(ITokenResource scope,
			TokenResourceSelector merge) throws SolmeRioException {
		ElementNameFilter nameFilter = new ElementNameFilter();
		nameFilter.init(getProcessorInfo());
		nameFilter.setRoot(scope);
		// LOC and SLOC only see the elements left after this '.architecture' name pattern is
		// applied. The other analyses get the unfiltered scope.
		nameFilter.setPatternList(new PatternList(".*\\.architecture$"));
		ITokenResource nameFilterScope = nameFilter.process();

		// Each analyzer writes its values and findings into the tree it receives. That is why
		// every analysis in process starts from its own deep clone of the scope instead of sharing
		// one tree.
		ITokenResource locScope = runStructuringAnalysis(new LOCAnalyzer(),
				nameFilterScope, "file size threshold (lines of code)",
				locRedThreshold, locYellowThreshold);
		// SLOC runs on the LOC result rather than on a fresh clone, so slocScope carries both the
		// LOC and SLOC values and findings. That is why only slocScope is added to the merge.
		ITokenResource slocScope = runStructuringAnalysis(new SLOCAnalyzer(),
				locScope, "file size threshold (source lines of code)",
				slocRedThreshold, slocYellowThreshold);

		merge.addRoot(slocScope);
	}

	/**
	 * Runs the shallow-parsed analysis based nesting depth, LSL and Cyclomatic
	 * Complexity analysis.
	 */
	private void runShallowParsedAnalysis(ITokenResource scope,
			TokenResourceSelector merge) throws SolmeRioException {

		// first select the scope to be used for the shallow parsed analysis
		ShallowParsableResourceSelector shallowParsableSelector = new ShallowParsableResourceSelector();
		shallowParsableSelector.init(getProcessorInfo());
		// A delta may contain no shallow-parsable files, in which case this selector yields an
		// empty scope.
		shallowParsableSelector.allowEmpty = true;
		shallowParsableSelector.addRoot(scope);
		ITokenResource shallowParsableScope = shallowParsableSelector
				.process();

		// now perform the actual analysis
		merge.addRoot(runStructuringAnalysisWithAssessment(
				new ShallowParsedStatementNestingDepthAnalyzer(),
				cloneScope(shallowParsableScope),
				"nesting depth threshold", nestingRedThreshold,
				nestingYellowThreshold, nestingAssessmentSlocBased,
				"nesting-method-assessment"));

		ShallowParsedLongestStatementListAnalyzer lslAnalyzer = new ShallowParsedLongestStatementListAnalyzer();
		// The sloc-based flag turns off both comment and empty lines and also picks the message
		// text below. Statement counting is switched separately.
		lslAnalyzer.ignoreCommentLines = lslSlocBased;
		lslAnalyzer.ignoreEmptyLines = lslSlocBased;
		lslAnalyzer.countStatements = lslStatementBased;
		String messageCore = "method length threshold (lines of code)";
		if (lslSlocBased) {
			messageCore = "method length threshold (source lines of code)";
		}
		merge.addRoot(runStructuringAnalysisWithAssessment(
				lslAnalyzer, cloneScope(shallowParsableScope),
				messageCore, lslRedThreshold, lslYellowThreshold,
				lslAssessmentSlocBased, "lsl-method-assessment"));

		merge.addRoot(runStructuringAnalysisWithAssessment(
				new CyclomaticComplexityAnalyzer(),
				cloneScope(shallowParsableScope),
				"cyclomatic complexity threshold", complexityRedThreshold,
				complexityYellowThreshold, complexityAssessmentSlocBased,
				"complexity-method-assessment"));
	}

	/**
	 * Stores the changes metrics using the ChangeMetricsSynchronizer.
	 */
	private void storeChangeMetrics() throws SolmeRioException {
		ChangeMetricsSynchronizer changeMetricsSynchronizer = new ChangeMetricsSynchronizer();
		changeMetricsSynchronizer.init(getProcessorInfo());
		// The synchronizer receives both the current and the previous metrics index together with
		// the element history for the processed commit.
		changeMetricsSynchronizer.changes = contentDelta;
		changeMetricsSynchronizer.elementHistoryIndex = elementHistoryIndex;
		changeMetricsSynchronizer.setMetricsIndex(metricsIndex,
				previousMetricsIndex);
		changeMetricsSynchronizer.commit = commit;
		changeMetricsSynchronizer.process();
	}

	/**
	 * Stores the metrics using the MetricsIndexSynchronizer.
	 */
	private void storeMetrics(ITokenResource scope) throws SolmeRioException {
		MetricsIndexSynchronizer metricsSynchronizer = new MetricsIndexSynchronizer();
		metricsSynchronizer.init(getProcessorInfo());
		metricsSynchronizer.changes = contentDelta;
		metricsSynchronizer.metricsIndex = metricsIndex;
		metricsSynchronizer.setRoot(scope);
		// Each metric key here must match the key the corresponding analyzer or assessor writes.
		// Numeric metrics default to "0" and assessments default to an empty string.
		metricsSynchronizer.addMetric("elements", "#elements",
				EMetricValueType.NUMERIC, "0");
		metricsSynchronizer.addMetric("loc", "LoC", EMetricValueType.NUMERIC,
				"0");
		metricsSynchronizer.addMetric("sloc", "SLOC",
				EMetricValueType.NUMERIC, "0");
		metricsSynchronizer.addMetric("nesting", "Nesting Depth",
				EMetricValueType.NUMERIC, "0");
		metricsSynchronizer.addMetric("complexity", "Cyclomatic Complexity",
				EMetricValueType.NUMERIC, "0");
		metricsSynchronizer.addMetric("lsl", "LSL", EMetricValueType.NUMERIC,
				"0");

		metricsSynchronizer.addMetric("lsl-method-assessment",
				"lsl-method-assessment", EMetricValueType.ASSESSMENT, "");
		metricsSynchronizer.addMetric("nesting-method-assessment",
				"nesting-method-assessment", EMetricValueType.ASSESSMENT, "");
		metricsSynchronizer.addMetric("complexity-method-assessment",
				"complexity-method-assessment", EMetricValueType.ASSESSMENT, "");

		metricsSynchronizer.process();
	}

	/**
	 * Stores the findings using the FindingsIndexSynchronizer.
	 */
	private void storeFindings(ITokenResource scope) throws SolmeRioException {
		FindingsIndexSynchronizer findingsSynchronizer = new FindingsIndexSynchronizer();
		findingsSynchronizer.init(getProcessorInfo());
		findingsSynchronizer.setRoot(scope);
		findingsSynchronizer.changes = contentDelta;
		findingsSynchronizer.index = findingsIndex;
		findingsSynchronizer.schemaIndex = schemaIndex;
		findingsSynchronizer.readKey = KEY;
		// Findings of this processor are stored in the "structuring" partition of the findings
		// index.
		findingsSynchronizer.findingIndexPartition = "structuring";
		findingsSynchronizer.process();
	}

	/** Runs the actual structuring analysis. */
	private <S extends ITextResource, T extends NumericMetricAnalyzerBase<S, ? extends ITextElement>> ITokenResource runStructuringAnalysis(
			T instance, ITokenResource inputScope, String messageCore,
			double redThreshold, double yellowThreshold) throws SolmeRioException {
		instance.init(getProcessorInfo());
		instance.setRoot(inputScope);

		// For example, "nesting depth threshold" yields "Violation of nesting depth threshold of
		// %t: %v". The placeholders are left for the analyzer to fill in.
		String message = "Violation of " + messageCore + " of %t: %v";
		// Red and yellow findings share the write key KEY. The assessor reads them under KEY, and
		// storeFindings reads them under KEY too, so all three uses must stay in step.
		instance.setFindingThreshold(redThreshold, KEY,
				ETrafficLightColor.RED, message);
		instance.setFindingThreshold(yellowThreshold, KEY,
				ETrafficLightColor.YELLOW, message);

		return (ITokenResource) instance.process();
	}

	/** Runs the structuring analysis and the assessment. */
	private <S extends ITextResource, T extends NumericMetricAnalyzerBase<S, ? extends ITextElement>> ITokenResource runStructuringAnalysisWithAssessment(
			T instance, ITokenResource inputScope, String messageCore,
			double redThreshold, double yellowThreshold,
			boolean assessmentSlocBased, String assessmentWriteKey)
			throws SolmeRioException {
		FindingsBasedMethodAssessor assessor = new FindingsBasedMethodAssessor();
		assessor.init(getProcessorInfo());

		// set source
		assessor.setRoot(runStructuringAnalysis(instance, inputScope,
				messageCore, redThreshold, yellowThreshold));

		// configure assessment
		assessor.slocBased = assessmentSlocBased;
		// The write key must equal the matching assessment metric key registered in storeMetrics,
		// such as "nesting-method-assessment".
		assessor.writeKey = assessmentWriteKey;
		assessor.addFindingsKey(KEY);

		return assessor.process();
	}

	/**
	 * Deep-clones the given scope, wrapping a {@link DeepCloneException} in a
	 * {@link SolmeRioException}.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends IDeepCloneable> T cloneScope(T scope)
			throws SolmeRioException {
		try {
			// The cast assumes deepClone returns an object of the same runtime type as the
			// argument. A DeepCloneException is rethrown as a SolmeRioException so callers only
			// handle one exception type.
			return (T) scope.deepClone();
		} catch (DeepCloneException e) {
			throw new SolmeRioException(e);
		}
	}
}
