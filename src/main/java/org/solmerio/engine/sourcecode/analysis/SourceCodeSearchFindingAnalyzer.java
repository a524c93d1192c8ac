package org.solmerio.engine.sourcecode.analysis;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Finds tokens of the given types or classes whose texts match one of the patterns.
 */
public class SourceCodeSearchFindingAnalyzer extends FindingAnalyzerBase {

	/** The patterns searched for. */
	public PatternList patternList = new PatternList();

	/** The key under which the findings are written. */
	public String writeKey = FINDINGS_KEY;

	/** The category of the findings. */
	public String findingCategoryName = "Code Anomalies";

	/** The group of the findings. */
	public String findingGroupName = "Source code search";

	/** The prefix of the finding messages, followed by the token text. */
	public String messagePrefix = "Found:";

	/** The token types searched. */
	private final Set<ETokenType> tokenTypes = EnumSet.noneOf(ETokenType.class);

	/** Adds a token type to search. */
	public void addTokenType(ETokenType tokenType) {
		tokenTypes.add(tokenType);
	}

	/** Adds all token types of a class to search. */
	public void addTokenClass(ETokenClass tokenClass) {
		tokenTypes.addAll(ETokenType.getTokenTypesByClass(tokenClass));
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		for (IToken token : element.getTokens(getLogger())) {
			if (tokenTypes.contains(token.getType()) && patternList.findsAnyIn(token.getText())) {
				createFinding(element, findingCategoryName, findingGroupName, messagePrefix + " " + token.getText(),
						token.getOffset(), token.getEndOffset(), writeKey);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { writeKey };
	}
}
