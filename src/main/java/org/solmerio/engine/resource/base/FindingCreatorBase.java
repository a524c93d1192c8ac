package org.solmerio.engine.resource.base;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;

/**
 * Base class of processors creating findings from results of external tools: one finding group
 * per rule (named after the rule's description, or its id), findings on whole files or on lines of
 * the elements, stored under the key "findings". Rules can be included and excluded by patterns.
 * 
 * @param <R>
 *            the type of the resource tree
 */
public abstract class FindingCreatorBase<R extends IResource> implements ISolmeRioProcessor {

	/** The key of the findings. */
	private static final String FINDINGS_KEY = "findings";

	/** The log level of problems with single findings. */
	@ASolmeRioFieldParameter(parameter = "log-level", attribute = "value", optional = true, description = "The log level of problems with single findings.")
	public ELogLevel logLevel = ELogLevel.WARN;

	/** The category of the findings. */
	@ASolmeRioFieldParameter(parameter = "category", attribute = "name", optional = true, description = "The category of the findings.")
	public String categoryName = "External Findings";

	/** The patterns of included rules (all if empty). */
	private final PatternList includePatterns = new PatternList();

	/** The patterns of excluded rules. */
	private final PatternList excludePatterns = new PatternList();

	/** The processor info. */
	private ISolmeRioProcessorInfo processorInfo;

	/** The root of the tree. */
	private R root;

	/** The text elements by location. */
	private final Map<String, ITextElement> elementsByLocation = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	/** Sets the root of the tree. */
	@ASolmeRioParameter(name = "input", minOccurrences = 1, maxOccurrences = 1, description = "The input this processor works on.")
	public void setRoot(R root) {
		this.root = root;
	}

	/** Adds a pattern of included rules. */
	@ASolmeRioParameter(name = "include", description = "Pattern of included rule ids.")
	public void addIncludePattern(@ASolmeRioAttribute(name = "pattern", description = "The pattern.") String pattern) {
		includePatterns.add(Pattern.compile(pattern));
	}

	/** Adds a pattern of excluded rules. */
	@ASolmeRioParameter(name = "exclude", description = "Pattern of excluded rule ids.")
	public void addExcludePattern(@ASolmeRioAttribute(name = "pattern", description = "The pattern.") String pattern) {
		excludePatterns.add(Pattern.compile(pattern));
	}

	/** {@inheritDoc} */
	@Override
	public R process() throws SolmeRioException {
		for (ITextElement element : ResourceTraversalUtils.listTextElements(root)) {
			elementsByLocation.put(element.getLocation(), element);
		}
		createFindings(root);
		return root;
	}

	/** Creates the findings of the tree. */
	protected abstract void createFindings(R input) throws SolmeRioException;

	/** Returns the description of the rule, or <code>null</code> to name its group by the id. */
	protected abstract String obtainRuleDescription(String ruleId);

	/** Returns whether findings of the rule are not created (excluded or not included). */
	protected boolean ignoreFindingType(String ruleId) {
		return excludePatterns.matchesAny(ruleId) || !includePatterns.isEmpty() && !includePatterns.matchesAny(ruleId);
	}

	/** Creates a finding of the rule for the whole element at the location (null if unknown). */
	protected Finding createFindingForFileLocation(String ruleId, String message, String location) {
		ITextElement element = elementsByLocation.get(location);
		if (element == null) {
			return null;
		}
		return FindingUtils.createAndAttachFinding(getGroup(ruleId), message, element,
				new ElementLocation(location, element.getUniformPath()), FINDINGS_KEY);
	}

	/** Creates a finding of the rule for the 1-based line of the element at the location. */
	protected Finding createLineFinding(String ruleId, String message, String location, int line)
			throws SolmeRioException {
		ITextElement element = elementsByLocation.get(location);
		if (element == null) {
			return null;
		}
		int startOffset = element.convertUnfilteredLineToOffset(line);
		int endOffset = Math.max(startOffset, element.convertUnfilteredLineToOffset(line + 1) - 2);
		return FindingUtils.createAndAttachFinding(getGroup(ruleId), message, element,
				new TextRegionLocation(location, element.getUniformPath(), startOffset, endOffset, line, line),
				FINDINGS_KEY);
	}

	/** Returns the finding group of the rule. */
	private FindingGroup getGroup(String ruleId) {
		String description = obtainRuleDescription(ruleId);
		return NodeUtils.getFindingReport(root).getOrCreateCategory(categoryName)
				.getOrCreateFindingGroup(description == null ? ruleId : description);
	}

	/** Returns the logger. */
	protected ISolmeRioLogger getLogger() {
		return processorInfo.getLogger();
	}
}
