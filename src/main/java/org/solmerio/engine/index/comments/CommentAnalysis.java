/*
 * Runs a set of comment analyses over the added or changed content and stores their results. Each
 * enabled analysis gets the delta scope: task-tag search uses it directly, and the others each get
 * their own deep clone. Analyses that produce findings write them under FINDINGS_KEY. Their result
 * trees are then merged by a TokenResourceSelector and written to the findings index in one
 * synchronization. The metric and completeness steps also write their numbers straight to the
 * metrics index, so no metric values pass through the selector.
 */
package org.solmerio.engine.index.comments;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.regex.Pattern;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexSynchronizer;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndexSynchronizer;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.sourcecode.analysis.SourceCodeSearchFindingAnalyzer;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;
import org.solmerio.engine.text.comments.analysis.CommentClassificationSupportedLanguagesFilter;
import org.solmerio.engine.text.comments.analysis.finding.CommentCompletenessAssessor;
import org.solmerio.engine.text.comments.analysis.finding.CommentCompletenessFindingsAnalyzer;
import org.solmerio.engine.text.comments.analysis.finding.EmptyInterfaceCommentAnalysis;
import org.solmerio.engine.text.comments.analysis.finding.ExclamationQuestionMarkAnalysis;
import org.solmerio.engine.text.comments.analysis.finding.LongInlineCommentAnalysis;
import org.solmerio.engine.text.comments.analysis.finding.ShortInlineCommentAnalysis;
import org.solmerio.engine.text.comments.analysis.finding.TrivialInterfaceCommentAnalysis;
import org.solmerio.engine.text.comments.analysis.finding.UnrelatedInterfaceCommentAnalysis;
import org.solmerio.engine.text.comments.analysis.metric.CommentMetricAnalysis;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioProcessor(description = "Performs comment analysis and creates findings and synchronizes metrics.")
public class CommentAnalysis extends ContentIndexInputProcessorBase {

	/**
	 * Analyzers write findings under this key, the selector merges on it, and the findings
	 * synchronizer reads it, so all three must use the same value.
	 */
	private static final String FINDINGS_KEY = "findings";

	/** The findings category name. */
	private static final String COMMENTS_FINDING_CATEGORY = "Comments";

	/** The Task Tag findings group name. */
	private static final String TASK_TAGS_FINDING_GROUP = "Task Tags";

	/** The default task tag pattern. */
	private static final String DEFAULT_TASK_TAG_PATTERN = "(?i)(^|(?<=\\W))(TODO|FIXME|HACK)(\\b|\\W).*";

	/** The custom task tag pattern to overwrite default. */
	@ASolmeRioFieldParameter(parameter = "task-tag", attribute = "pattern", description = "Custom task tag pattern", optional = true)
	public String taskTagPattern = null;

	/** Enabled flag for the task tag search. */
	@ASolmeRioFieldParameter(parameter = "task-search", attribute = "enabled", optional = true)
	public boolean taskSearchEnabled;

	/** Enabled flag for the comment completeness analysis. */
	@ASolmeRioFieldParameter(parameter = "comment-completeness-analysis", attribute = "enabled", optional = true)
	public boolean commentCompletenessAnalysisEnabled;

	/** Enable the comment metrics. */
	@ASolmeRioFieldParameter(parameter = "comment-metrics", attribute = "enabled", optional = true)
	public boolean commentMetricsEnabled;

	@ASolmeRioFieldParameter(parameter = "comment-classification", attribute = "enabled", description = "Whether comment classification analysis is enabled", optional = true)
	public boolean commentClassificationEnabled = false;

	/** Whether a doc comment is required for the comment completeness analysis. */
	private boolean requireDocComment = true;

	/**
	 * Entity selector expression for Entities.
	 */
	private String entitySelectionExpression;

	/**
	 * Both values are used only by the completeness analyzer and assessor. If this parameter is
	 * not given, requireDocComment stays true and the selector expression stays null.
	 */
	@ASolmeRioParameter(name = "comment-completeness")
	public void setCommentCompletenessSettings(
			@ASolmeRioAttribute(name = "selector") String entitySelectionExpression,
			@ASolmeRioAttribute(name = "doc-comment") boolean requireDocComment) {
		this.entitySelectionExpression = entitySelectionExpression;
		this.requireDocComment = requireDocComment;
	}

	/**
	 * Passed unchanged to both the completeness analyzer and the assessor, so the findings and the
	 * assessment metrics use the same rule.
	 */
	@ASolmeRioFieldParameter(parameter = "comment-inside", attribute = "allow", optional = true, description = "If this is true, the comment may be also the first token inside an entity. Default is false.")
	public boolean allowCommentInside = false;

	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to store the metrics in.")
	public MetricsIndex metricsIndex;

	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIindex;

	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex findingsSchemaIndex;

	@Override
	public Object process() throws SolmeRioException {

		// Only keys added or changed in the content delta are in scope, so unchanged files are not
		// re-analyzed.
		ITokenResource scope = TokenElementIndexDeltaScope.createScope(contentIndex,
				contentDelta.getAddedOrChangedKeysAsStrings(), false);

		// The catch below covers the deepClone calls, which are the only source of
		// DeepCloneException here.
		try {

			TokenResourceSelector selector = new TokenResourceSelector();
			selector.init(getProcessorInfo());
			// If none of the three finding analyses is enabled, no root is added; allowEmpty is
			// set before process is called on the selector.
			selector.allowEmpty = true;
			selector.addMergeKey(FINDINGS_KEY);

			// Task-tag search is the only analysis that receives the original scope; every later
			// analysis works on a fresh deep clone, so it does not take the tree another analysis
			// received as its input.
			if (taskSearchEnabled) {
				ITokenResource taskTagAnalysisScope = performTaskTagAnalysis(scope);
				selector.addRoot(taskTagAnalysisScope);
			}

			if (commentClassificationEnabled) {
				ITokenResource commentClassficationAnalysisScope = performCommentClassificationAnalyses(
						scope.deepClone());
				selector.addRoot(commentClassficationAnalysisScope);
			}

			if (commentCompletenessAnalysisEnabled) {
				ITokenResource completenessAnalysisScope = performCommentCompletenessAnalysis(
						scope.deepClone());
				selector.addRoot(completenessAnalysisScope);
			}

			// The metric result is not added as a selector root; its values go to the metrics
			// index inside performCommentMetricAnalysis, not through the findings merge.
			if(commentMetricsEnabled) {
				performCommentMetricAnalysis(
						scope.deepClone());
			}
			// Combines the findings of all added roots under FINDINGS_KEY into a single tree.
			ITokenResource mergedScope = selector.process();

			// Findings are synchronized even when every analysis is disabled, with the delta still
			// passed as the changes.
			sychronizeFindings(mergedScope);

			return null;
		} catch (DeepCloneException e) {
			// A failed deep clone is rethrown wrapped, so callers only see SolmeRioException.
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Writes the merged findings into the "comment-findings" partition of the findings index,
	 * checked against the schema index. It reads them from FINDINGS_KEY, and contentDelta is
	 * passed as the changes.
	 */
	private void sychronizeFindings(ITokenResource mergedScope) throws SolmeRioException {
		FindingsIndexSynchronizer findingsIndexSynchronizer = new FindingsIndexSynchronizer();
		findingsIndexSynchronizer.init(getProcessorInfo());

		findingsIndexSynchronizer.findingIndexPartition = "comment-findings";
		findingsIndexSynchronizer.index = findingsIindex;
		findingsIndexSynchronizer.schemaIndex = findingsSchemaIndex;
		findingsIndexSynchronizer.readKey = FINDINGS_KEY;
		findingsIndexSynchronizer.changes = contentDelta;
		findingsIndexSynchronizer.setRoot(mergedScope);

		findingsIndexSynchronizer.process();
	}

	/**
	 * Runs CommentMetricAnalysis on its own clone and then pushes nine numeric character-count
	 * metrics from the result into the metrics index.
	 */
	private void performCommentMetricAnalysis(ITokenResource scope) throws SolmeRioException {
		CommentMetricAnalysis commentMetricAnalysis = new CommentMetricAnalysis();
		commentMetricAnalysis.setRoot(scope);
		commentMetricAnalysis.init(getProcessorInfo());
		// The synchronizer below must get this analyzed tree, not the input scope, which is why
		// the parameter is reassigned.
		scope = commentMetricAnalysis.process();

		MetricsIndexSynchronizer metricsIndexSynchronizer = new MetricsIndexSynchronizer();
		metricsIndexSynchronizer.init(getProcessorInfo());
		metricsIndexSynchronizer.changes = contentDelta;
		metricsIndexSynchronizer.setRoot(scope);
		metricsIndexSynchronizer.metricsIndex = metricsIndex;

		// Each metric is registered with a name, a second key, the NUMERIC type and the text "not
		// provided". All of them are registered before process is called.
		metricsIndexSynchronizer.addMetric("comment-chars", "comment", EMetricValueType.NUMERIC,
				"not provided");
		metricsIndexSynchronizer.addMetric("code-chars", "code", EMetricValueType.NUMERIC,
				"not provided");
		metricsIndexSynchronizer.addMetric("comment-header-chars", "header", EMetricValueType.NUMERIC,
				"not provided");
		metricsIndexSynchronizer.addMetric("comment-copyright-chars", "copyright", EMetricValueType.NUMERIC,
				"not provided");
		metricsIndexSynchronizer.addMetric("comment-section-chars", "section", EMetricValueType.NUMERIC,
				"not provided");
		metricsIndexSynchronizer.addMetric("comment-inline-chars", "inline", EMetricValueType.NUMERIC, "not provided");

		metricsIndexSynchronizer.addMetric("comment-interface-chars", "interface", EMetricValueType.NUMERIC,
				"not provided");
		metricsIndexSynchronizer.addMetric("comment-task-chars", "task", EMetricValueType.NUMERIC,
				"not provided");
		metricsIndexSynchronizer.addMetric("commented-code-chars", "commented-out-code", EMetricValueType.NUMERIC,
				"not provided");

		metricsIndexSynchronizer.process();
	}

	/**
	 * Two-stage pass: the analyzer's output is the input of the assessor. Only the analyzer's
	 * result is returned for the findings merge, while the assessor's result is used only for
	 * assessment metrics.
	 */
	private ITokenResource performCommentCompletenessAnalysis(ITokenResource scope) throws SolmeRioException {

		CommentCompletenessFindingsAnalyzer completenessAnalyzer = new CommentCompletenessFindingsAnalyzer();
		completenessAnalyzer.init(getProcessorInfo());
		// These three settings are copied to the analyzer and, below, to the assessor; changing
		// one without the other would make findings and metrics disagree.
		completenessAnalyzer.allowCommentInside = allowCommentInside;
		completenessAnalyzer.entitySelectionExpression = entitySelectionExpression;
		completenessAnalyzer.requireDocComment = requireDocComment;
		completenessAnalyzer.setRoot(scope);
		ITokenResource resultScope = completenessAnalyzer.process();

		CommentCompletenessAssessor commentCompletenessAssessor = new CommentCompletenessAssessor();
		commentCompletenessAssessor.init(getProcessorInfo());
		commentCompletenessAssessor.allowCommentInside = allowCommentInside;
		commentCompletenessAssessor.entitySelectionExpression = entitySelectionExpression;
		commentCompletenessAssessor.requireDocComment = requireDocComment;
		commentCompletenessAssessor.setRoot(resultScope);
		ITokenResource assessorScope = commentCompletenessAssessor.process();

		// Completeness metrics are synchronized here, before the method returns, and not through
		// the selector in process.
		synchronizeCommentCompletenessMetrics(assessorScope);
		return resultScope;
	}

	/**
	 * Registers four ASSESSMENT-typed completeness metrics (overall, methods, attributes, types)
	 * and synchronizes them for the delta's changes.
	 */
	private void synchronizeCommentCompletenessMetrics(ITokenResource assessorScope) throws SolmeRioException {
		MetricsIndexSynchronizer metricsIndexSynchronizer = new MetricsIndexSynchronizer();
		metricsIndexSynchronizer.init(getProcessorInfo());
		metricsIndexSynchronizer.changes = contentDelta;
		metricsIndexSynchronizer.setRoot(assessorScope);
		metricsIndexSynchronizer.metricsIndex = metricsIndex;

		metricsIndexSynchronizer.addMetric("comment-completeness", "comment-completeness",
				EMetricValueType.ASSESSMENT, "not provided");
		metricsIndexSynchronizer.addMetric("comment-completeness-methods", "comment-completeness-methods",
				EMetricValueType.ASSESSMENT, "not provided");
		metricsIndexSynchronizer.addMetric("comment-completeness-attributes", "comment-completeness-attributes",
				EMetricValueType.ASSESSMENT, "not provided");
		metricsIndexSynchronizer.addMetric("comment-completeness-types", "comment-completeness-types",
				EMetricValueType.ASSESSMENT, "not provided");
		metricsIndexSynchronizer.process();
	}

	/**
	 * Chain of analyses in which each one takes the tree returned by the previous one. The
	 * language filter runs first, so every later analysis sees only what the filter passed on. The
	 * last result is returned as a selector root.
	 */
	private ITokenResource performCommentClassificationAnalyses(ITokenResource scope) throws SolmeRioException {
		CommentClassificationSupportedLanguagesFilter languageFilter = new CommentClassificationSupportedLanguagesFilter();
		languageFilter.init(getProcessorInfo());
		languageFilter.setRoot(scope);
		// From here on, scope is replaced by each step's output; reordering the steps changes what
		// each later analysis receives.
		scope = languageFilter.process();

		UnrelatedInterfaceCommentAnalysis unrelatedInterfaceCommentAnalysis = new UnrelatedInterfaceCommentAnalysis();
		unrelatedInterfaceCommentAnalysis.init(getProcessorInfo());
		unrelatedInterfaceCommentAnalysis.setRoot(scope);
		scope = unrelatedInterfaceCommentAnalysis.process();

		TrivialInterfaceCommentAnalysis trivialInterfaceCommentAnalysis = new TrivialInterfaceCommentAnalysis();
		trivialInterfaceCommentAnalysis.init(getProcessorInfo());
		trivialInterfaceCommentAnalysis.setRoot(scope);
		scope = trivialInterfaceCommentAnalysis.process();

		ShortInlineCommentAnalysis shortInlineCommentAnalysis = new ShortInlineCommentAnalysis();
		shortInlineCommentAnalysis.init(getProcessorInfo());
		shortInlineCommentAnalysis.setRoot(scope);
		scope = shortInlineCommentAnalysis.process();

		LongInlineCommentAnalysis longInlineCommentAnalysis = new LongInlineCommentAnalysis();
		longInlineCommentAnalysis.init(getProcessorInfo());
		longInlineCommentAnalysis.setRoot(scope);
		scope = longInlineCommentAnalysis.process();

		EmptyInterfaceCommentAnalysis emptyInterfaceCommentAnalysis = new EmptyInterfaceCommentAnalysis();
		emptyInterfaceCommentAnalysis.init(getProcessorInfo());
		emptyInterfaceCommentAnalysis.setRoot(scope);
		scope = emptyInterfaceCommentAnalysis.process();

		ExclamationQuestionMarkAnalysis exclamationQuestionMarkAnalysis = new ExclamationQuestionMarkAnalysis();
		exclamationQuestionMarkAnalysis.init(getProcessorInfo());
		exclamationQuestionMarkAnalysis.setRoot(scope);

		return exclamationQuestionMarkAnalysis.process();
	}

	/**
	 * Searches comment tokens with one regular expression and writes a finding for each hit under
	 * FINDINGS_KEY. The findings are put in the Task Tags group of the Comments category.
	 */
	private ITokenResource performTaskTagAnalysis(ITokenResource scope) throws SolmeRioException {

		SourceCodeSearchFindingAnalyzer searchFindingAnalyzer = new SourceCodeSearchFindingAnalyzer();
		searchFindingAnalyzer.init(getProcessorInfo());
		searchFindingAnalyzer.setRoot(scope);

		String pattern = DEFAULT_TASK_TAG_PATTERN;
		// A null or empty custom pattern falls back to the default; any other value replaces it
		// completely.
		if (!StringUtils.isEmpty(taskTagPattern)) {
			pattern = taskTagPattern;
		}

		// Pattern.compile throws PatternSyntaxException for an invalid custom pattern, which then
		// propagates out of process.
		searchFindingAnalyzer.patternList = new PatternList(Pattern.compile(pattern));
		// Limits the search to tokens of the COMMENT class, so tags in code or string literals are
		// not reported.
		searchFindingAnalyzer.addTokenClass(ETokenType.ETokenClass.COMMENT);
		searchFindingAnalyzer.findingGroupName = TASK_TAGS_FINDING_GROUP;
		searchFindingAnalyzer.findingCategoryName = COMMENTS_FINDING_CATEGORY;
		// Must equal the selector's merge key and the synchronizer's read key, or these findings
		// are not part of the merged result.
		searchFindingAnalyzer.writeKey = FINDINGS_KEY;

		return searchFindingAnalyzer.process();
	}
}
