package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the condition extractors and sub-condition parsers of the languages. In languages with
 * C syntax, the condition is the parenthesized expression after the keyword (for loops: its
 * middle part) and sub-conditions are joined by <code>&amp;&amp;</code> and <code>||</code>; in
 * the others, the condition runs from the keyword to the end of the line or statement and
 * sub-conditions are joined by AND and OR.
 */
public class ConditionParserFactory {

	/** Creates the condition extractor of the language. */
	public static IConditionExtractor createConditionExtractor(ELanguage language) {
		if (language.isCLike()) {
			return statement -> {
				List<IToken> tokens = statement.ownStartTokens();
				int open = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
				int close = open < 0 ? -1
						: TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LPAREN,
								ETokenType.RPAREN);
				if (close <= open + 1) {
					return null;
				}
				List<IToken> condition = tokens.subList(open + 1, close);
				if (statement.getSubtype().equals("for")) {
					List<List<IToken>> parts = TokenStreamUtils.split(condition, ETokenType.SEMICOLON);
					if (parts.size() != 3 || parts.get(1).isEmpty()) {
						return null;
					}
					condition = parts.get(1);
				}
				return new Condition(condition);
			};
		}
		return statement -> {
			List<IToken> tokens = statement.ownStartTokens();
			int start = statement.getSubtype().contains(" ") ? 2 : 1;
			int end = start;
			while (end < tokens.size() && tokens.get(end).getLineNumber() == tokens.get(0).getLineNumber()
					&& tokens.get(end).getType() != ETokenType.DOT && tokens.get(end).getType() != ETokenType.THEN
					&& tokens.get(end).getType() != ETokenType.COLON && tokens.get(end).getType() != ETokenType.DO) {
				end++;
			}
			if (end <= start) {
				return null;
			}
			return new Condition(tokens.subList(start, end));
		};
	}

	/** Creates the sub-condition parser of the language. */
	public static ISubConditionParser createSubConditionParser(ELanguage language) {
		Set<ETokenType> operators = language.isCLike() ? EnumSet.of(ETokenType.ANDAND, ETokenType.OROR)
				: EnumSet.of(ETokenType.AND, ETokenType.OR);
		return condition -> {
			List<Condition> result = new ArrayList<>();
			List<IToken> tokens = condition.getTokens();
			int depth = 0;
			int start = 0;
			for (int i = 0; i < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (type == ETokenType.LPAREN) {
					depth++;
				} else if (type == ETokenType.RPAREN) {
					depth--;
				} else if (depth == 0 && operators.contains(type)) {
					result.add(new Condition(tokens.subList(start, i)));
					start = i + 1;
				}
			}
			result.add(new Condition(tokens.subList(start, tokens.size())));
			return result;
		};
	}
}
