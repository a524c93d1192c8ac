package org.solmerio.engine.abap.codeinspector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.abap.util.EClassIncludeType;
import org.solmerio.engine.commons.findings.EFindingKeys;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.commons.pattern.PatternTransformationList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioKey;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.base.FindingCreatorBase;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenElementUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processor for creating findings from external data containing content of SAP
 * code inspector results.
 */
@ASolmeRioProcessor(description = "Creates findings from SAP Code Inspector issues. Requires that {@link CodeInspectorResultsAnnotator} did run before."
		+ "For exclusion / inclusion pattern of finding types, the type string is of structure <TEST>[<CODE>](<TYPE>) "
		+ "where <TEST> is the name of the Code Inspector test class, <CODE> is the message code and <type> is the message Type (E,W,N or O), e.g., "
		+ "'CL_CI_TEST_SYNTAX_CHECK[100](N)'")
public class CodeInspectorFindingsCreator
		extends FindingCreatorBase<ITokenResource> {

	/** Key for Code Inspector issues */
	@ASolmeRioKey(description = "Stores the results of SAP Code Inspector.", type = "java.util.List<CodeInspectorIssue>")
	public static final String CODE_INSPECTOR_ISSUES_KEY = "Code Inspector Issues";

	/**
	 * Characters that have special meaning in Markdown and thus need to be
	 * escaped.
	 */
	private static final char[] MARKDOWN_CHARACTERS_TO_ESCAPE = "[]()*#_~^+=>"
			.toCharArray();

	/**
	 * The replacement strings for the Markdown escaping to be used with
	 * {@link StringUtils#replaceFromMap(String, java.util.Map)}
	 */
	private static final Map<String, String> MARKDOWN_ESCAPE_MAP = new HashMap<>();

	static {
		// Each special character maps to itself prefixed by a backslash, e.g. "(" becomes "\(".
		// Backslash itself is not in the list.
		for (char character : MARKDOWN_CHARACTERS_TO_ESCAPE) {
			MARKDOWN_ESCAPE_MAP.put(Character.toString(character),
					"\\" + character);
		}
	}

	/**
	 * Whether to use only the rule id for the finding group instead of the full
	 * rule description.
	 */
	@ASolmeRioFieldParameter(parameter = "use-rule-id-only", attribute = "enabled", optional = true, description = "Whether to use only the rule id for the finding group. Defaults to false.")
	public boolean useRuleIdOnly = false;

	/**
	 * Transformations applied to the rule ids of the issues.
	 */
	@ASolmeRioFieldParameter(parameter = "rule-id-transformation", attribute = "transformations", optional = true, description = "Transformation rules for rule identifiers, e.g. used to merge rules to one rule id.")
	public PatternTransformationList ruleIdTransformationList;

	/**
	 * List of pattern filters for {@link CodeInspectorFindingsCreator}.
	 */
	private final List<ExtendedCodeInspectorFilterPattern> extendedFilter = new ArrayList<>();

	/** Add a {@link #extendedFilter} instance. */
	@ASolmeRioParameter(name = "extended-filter", minOccurrences = 0, maxOccurrences = -1, description = "Filters findings which match pattern for "
			+ "Code Inspector rule id, element uniform path and findings message. In contrast to inlcude/exclude pattern, this allows to not completly "
			+ "exclude Code Inspector findings for a certain rule id but only for specific elements / messages. If a rule should be completly excluded, "
			+ "the exclude pattern should be preferred for performance reasons.")
	public void addExtendedFilter(
			@ASolmeRioAttribute(name = "rule-pattern", description = "pattern to match Code Inspecotr rule id", defaultValue = ".*") String rulePattern,
			@ASolmeRioAttribute(name = "element-pattern", description = "pattern to match element uniform path", defaultValue = ".*") String elementPattern,
			@ASolmeRioAttribute(name = "message-pattern", description = "pattern to match findings message", defaultValue = ".*") String messgePattern)
					throws SolmeRioException {
		extendedFilter.add(new ExtendedCodeInspectorFilterPattern(rulePattern, elementPattern, messgePattern));
	}

	/**
	 * Collection of rule ids which indicate an incomplete analysis of the code.
	 * For rules in this collection findings creation should fail, such that
	 * exclude and include filter pattern can not be used for these rules.
	 */
	private final Collection<String> incompleteAnalysisIndicatorRuleIds = new HashSet<>();

	/** Adds an rule id which indicates an incomplete analysis of the code. */
	@ASolmeRioParameter(name = "incomplete-analysis-indicator", minOccurrences = 0, maxOccurrences = -1, description = "Rules which indicate an incomplete "
			+ "analysis and which force findings creation to fail. This is e.g. used to avoid an upload of external findings to Melnevo an incomplete "
			+ "findings set, what would lead to an invalid removal of findings. An example is the extended program check, which fails if an ABAP program "
			+ "contains an inactive part, thus only the analysis error issue with rule id EXTENDED_CHECK[0033](E) is contained in the result set "
			+ "but no actual findings.")
	public void addincompleteAnalysisIndicatorRuleId(
			@ASolmeRioAttribute(name = "rule-id", description = "The rule id for which forces the processor to fail, e.g. EXTENDED_CHECK[0033](E)") String ruleId) {
		incompleteAnalysisIndicatorRuleIds.add(ruleId);
	}

	/**
	 * Returns the Markdown-escaped description of the rule, or null if only
	 * the rule id is used.
	 */
	@Override
	protected String obtainRuleDescription(String ruleId) {
		// When only rule ids are wanted, null is returned instead of a description.
		if (useRuleIdOnly) {
			return null;
		}

		// The description comes from the static map that every constructed CodeInspectorIssue
		// fills. It depends on which issues have been created before.
		return escapeMarkdownCharacters(CodeInspectorIssue.getRuleDescription(ruleId));
	}

	/** Escapes the special characters used in Markdown. */
	/* package */ static String escapeMarkdownCharacters(String ruleDescription) {
		return StringUtils.replaceFromMap(ruleDescription, MARKDOWN_ESCAPE_MAP);
	}

	/** {@inheritDoc} */
	@Override
	protected void createFindings(ITokenResource input) throws SolmeRioException {
		List<ITokenElement> tokenElements = TokenElementUtils
				.listTokenElements(input);
		for (ITokenElement element : tokenElements) {
			createCodeInspectorFindings(element);
		}
	}

	/**
	 * Create a findings for all code inspector issues on given element.
	 */
	private void createCodeInspectorFindings(ITokenElement element)
			throws SolmeRioException {
		Collection<CodeInspectorIssue> codeInsepctorIssues = NodeUtils
				.<CodeInspectorIssue> getTypedCollection(element,
						CODE_INSPECTOR_ISSUES_KEY, CodeInspectorIssue.class);
		// Null means the element carries no issues under this key; such elements are skipped.
		if (codeInsepctorIssues == null) {
			return;
		}
		for (CodeInspectorIssue issue : codeInsepctorIssues) {
			// This check runs before any filtering, so exclude, include and extended filters
			// cannot suppress an indicator rule. The comparison uses the untransformed rule id.
			if (incompleteAnalysisIndicatorRuleIds.contains(issue.getRuleId())) {
				// One such issue aborts the whole processor run. Findings already created for
				// earlier elements or issues are not taken back.
				throw new SolmeRioException(
						"Code Inspector results contains issue of rule " + issue.getRuleId() + " for element "
								+ element.getUniformPath()
								+ ". Findings creation is configured to fail for such issues, since findings set may be incomplete.");
			} else if (!ignoreFinding(issue, element)) {
				createFinding(element, issue);
			}
		}
	}

	/** Returns whether a Code Inspector finding for given element is ignored. */
	private boolean ignoreFinding(CodeInspectorIssue issue,
			ITokenElement element) {
		// The type filter is checked first. Any single matching extended filter then suppresses
		// the issue.
		if (ignoreFindingType(issue.getRuleId())) {
			return true;
		}

		for (ExtendedCodeInspectorFilterPattern elementBasedFilterPattern : extendedFilter) {
			if (elementBasedFilterPattern.matches(issue, element)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a finding for an individual issue.
	 */
	private void createFinding(ITokenElement element,
			CodeInspectorIssue issue) {
		try {
			// The transformed id is used for the finding and its "Rule ID" property. Filters and
			// indicator checks above still see the raw id.
			String ruleId = buildRuleId(issue);
			// Per-issue failures are logged at the end and do not stop the remaining issues of the
			// element.
			String findingsMessage = buildFindingsMessage(issue);
			String location = element.getLocation();
			int line = retrieveLineNumber(element, issue);

			Finding finding;
			// retrieveLineNumber returns -1 for non-line issues and unusable lines, so these
			// become findings on the whole file.
			if (line < 1) {
				finding = createFindingForFileLocation(ruleId, findingsMessage,
						location);
			} else {
				finding = createLineFinding(ruleId, findingsMessage, location,
						line);
			}

			// Assessment and rule id are only attached when a finding object was returned.
			if (finding != null) {
				// Message types W and N give yellow; all others give red.
				finding.setValue(EFindingKeys.ASSESSMENT.toString(),
						issue.getColor());
				finding.getProperties().put("Rule ID", ruleId);
			}
		} catch (SolmeRioException e) {
			getLogger().log(logLevel,
					"Unable to create finding for '" + issue + "'.", e);
		}
	}

	/** Builds the rule id from given issue. */
	private String buildRuleId(CodeInspectorIssue issue) {
		String ruleId = issue.getRuleId();
		if (ruleIdTransformationList != null) {
			ruleId = ruleIdTransformationList.applyTransformation(ruleId);
		}
		return ruleId;
	}

	/**
	 * Retrieves the line number of given issue. Returns -1 if no valid line
	 * number can be determined. For class include parts the line number is
	 * relative to the include and must thus be transformed into the actual line
	 * number of the class source object. Attention, this can fail if the code
	 * inspector metadata did not match the uploaded source code.
	 */
	private int retrieveLineNumber(ITokenElement element, CodeInspectorIssue issue) throws SolmeRioException {
		if (!issue.isLineIssue()) {
			return -1;
		}
		int line = issue.getLine();
		String includeName = issue.getSobjname();
		// Lines in class includes other than CU are relative to the include. Example: include
		// starts at raw line 40 and the issue is on line 3, giving 3 + 40 - 1 = 42.
		if (isLineRelativeToClassInclude(element, includeName)) {
			try {
			line += AbapUtils.getLocationOfClassInclude(element, includeName,
					getLogger()).getRawStartLine() - 1;
			} catch (SolmeRioException e) {
				// If the include cannot be located, the issue falls back to a file finding instead
				// of failing.
				getLogger().log(logLevel, "Unable to determine location of class include '" + includeName + "'.");
				return -1;
			}
		}

		// Lines outside 1..LOC, e.g. from metadata that does not fit the uploaded source, are
		// logged and turned into file findings.
		if (line < 1 || line > TextElementUtils.countLOC(element)) {
			getLogger().log(logLevel, "Code inspector finding " + issue.getRuleId() + " reported at invalid line " + line
					+ " of " + includeName);
			return -1;
		}

		return line;
	}

	/**
	 * Returns whether the line number of given issue is relative to the given
	 * class include or not.
	 */
	private static boolean isLineRelativeToClassInclude(ITokenElement element,
			String includeName) throws SolmeRioException {
		// Only class main source includes have relative lines. The CU include is excluded and its
		// line is taken as reported.
		return AbapUtils.getSourceObjectType(element) == EAbapObjectType.CLAS
				&& AbapUtils.isClassMainSourceInclude(includeName)
				&& !EClassIncludeType.CU.matches(includeName);
	}

	/**
	 * Builds the findings message for given issue with Markdown characters
	 * escaped.
	 */
	private static String buildFindingsMessage(CodeInspectorIssue issue) {
		// The rule id is escaped as well. For example, "CL_CI_TEST_ROUND[034](W)" becomes
		// "CL_CI_TEST_ROUND\[034\]\(W\)".
		return escapeMarkdownCharacters(
				issue.getRuleId() + " : " + issue.getFindingsMessage());
	}
}
