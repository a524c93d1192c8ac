package com.melnevo.index.findings.eslint;

import com.melnevo.index.findings.CheckStyleReportReaderBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Reads the findings of an ESLint report in Checkstyle format, whose messages end with the violated rule in
 * parentheses (<code>Unexpected var. (no-var)</code>); the rule is the finding group.
 */
public class ESLintReportReader extends CheckStyleReportReaderBase {

	/** Matches a message and its rule. */
	private static final Pattern MESSAGE_WITH_RULE_PATTERN = Pattern.compile("(.*?)\\s*\\(([^()]+)\\)\\s*$");

	/** Constructor. */
	public ESLintReportReader(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected String getGroup(String messageName) {
		Matcher matcher = MESSAGE_WITH_RULE_PATTERN.matcher(messageName);
		if (matcher.matches()) {
			return matcher.group(2);
		}
		return getCategory();
	}

	/** {@inheritDoc} */
	@Override
	protected String getCategory() {
		return "ESLint";
	}

	/** {@inheritDoc} */
	@Override
	protected String getMessageForFinding(String originalMessage) {
		Matcher matcher = MESSAGE_WITH_RULE_PATTERN.matcher(originalMessage);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return originalMessage;
	}
}
