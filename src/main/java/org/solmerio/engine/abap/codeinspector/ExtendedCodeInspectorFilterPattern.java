package org.solmerio.engine.abap.codeinspector;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Filters Code Inspector issues whose rule id, element uniform path and findings message all
 * match the given regular expressions.
 */
public class ExtendedCodeInspectorFilterPattern {

	/** The pattern of the rule id. */
	private final Pattern rulePattern;

	/** The pattern of the element's uniform path. */
	private final Pattern elementPattern;

	/** The pattern of the findings message. */
	private final Pattern messagePattern;

	/** Constructor. */
	public ExtendedCodeInspectorFilterPattern(String rulePattern, String elementPattern, String messagePattern)
			throws SolmeRioException {
		try {
			this.rulePattern = Pattern.compile(rulePattern);
			this.elementPattern = Pattern.compile(elementPattern);
			this.messagePattern = Pattern.compile(messagePattern, Pattern.DOTALL);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid extended filter pattern: " + e.getMessage(), e);
		}
	}

	/** Returns whether the issue in the element is filtered. */
	public boolean matches(CodeInspectorIssue issue, ITokenElement element) {
		return rulePattern.matcher(issue.getRuleId()).matches()
				&& elementPattern.matcher(element.getUniformPath()).matches()
				&& messagePattern.matcher(issue.getFindingsMessage()).matches();
	}
}
