package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.analysis.SLOCAnalyzer;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Computes the length of the methods: their lines (optionally without empty and comment lines) or
 * their number of statements.
 */
public class ShallowParsedLongestStatementListAnalyzer extends ShallowParsedMethodMetricAnalyzerBase {

	/** Whether lines holding only comments are not counted. */
	public boolean ignoreCommentLines = false;

	/** Whether empty lines are not counted. */
	public boolean ignoreEmptyLines = false;

	/** Whether statements are counted instead of lines. */
	public boolean countStatements = false;

	/** {@inheritDoc} */
	@Override
	protected double analyzeMethod(ITokenElement element, ShallowEntity method) throws SolmeRioException {
		if (countStatements) {
			return ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT)
					.size();
		}
		if (ignoreCommentLines && ignoreEmptyLines) {
			return SLOCAnalyzer.countSourceLines(method.includedTokens());
		}
		String[] lines = element.getTextContent().split("\\R", -1);
		List<IToken> tokens = new ArrayList<>(element.getTokens(getLogger()));
		int count = 0;
		for (int line = method.getStartLine(); line <= method.getEndLine() && line <= lines.length; line++) {
			boolean empty = lines[line - 1].trim().isEmpty();
			if (empty && ignoreEmptyLines || !empty && ignoreCommentLines && !hasCode(tokens, line - 1)) {
				continue;
			}
			count++;
		}
		return count;
	}

	/** Returns whether a token other than a comment starts on the 0-based line. */
	private static boolean hasCode(List<IToken> tokens, int line) {
		return tokens.stream().anyMatch(token -> token.getLineNumber() == line
				&& token.getType().getTokenClass() != ETokenClass.COMMENT);
	}

	/** {@inheritDoc} */
	@Override
	protected String getKey() {
		return "lsl";
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingGroupName() {
		return "Long methods";
	}
}
