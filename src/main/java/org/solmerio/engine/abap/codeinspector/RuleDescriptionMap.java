package org.solmerio.engine.abap.codeinspector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects a description of each Code Inspector rule from the issues seen: the message text of
 * the rule with its parameter placeholders shown as "...".
 */
public class RuleDescriptionMap {

	/** The descriptions by rule id. */
	private final Map<String, String> descriptions = new ConcurrentHashMap<>();

	/** Records the description of the rule of the issue (the first one seen is kept). */
	public void addIssue(CodeInspectorIssue issue) {
		String pattern = issue.getMessageTextPattern();
		if (pattern == null || pattern.trim().isEmpty()) {
			return;
		}
		descriptions.putIfAbsent(issue.getRuleId(), pattern.replaceAll("&[1-4]?", "...").trim());
	}

	/** Returns the description of the rule, or null if none is known. */
	public String getRuleDescription(String ruleId) {
		return descriptions.get(ruleId);
	}
}
