package org.solmerio.engine.index.resource;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

/**
 * The formatting of code for display: the text is cut into spans, each given by
 * its start offset and the {@link TokenStyle} it is shown in; a span reaches to
 * the start of the next one.
 */
public class FormattedTokenElementInfo {

	/** The styles code is shown in. */
	public static enum TokenStyle {

		/** Text without a style of its own: names, operators, white space. */
		PLAIN,

		/** Keywords. */
		KEYWORD,

		/** Literals. */
		LITERAL,

		/** Comments. */
		COMMENT,

		/** Tokens with a special meaning, such as preprocessor lines. */
		SPECIAL,

		/** Text no rule of the language recognises. */
		ERROR
	}

	/**
	 * Appends the spans of the given scanner tokens (in order of their offsets)
	 * to the span start offsets and styles: each token starts a span in the
	 * style of its class, and the text after it a plain span. Identifiers whose
	 * text is one of the given keywords are shown as keywords; for a language
	 * that ignores case, the case of the keywords is ignored, too.
	 */
	public static void insertScannerTokens(ELanguage language, List<IToken> tokens, List<Integer> spanOffsets,
			List<TokenStyle> styles, Set<String> keywords) {
		for (IToken token : tokens) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass == ETokenClass.SYNTHETIC) {
				continue;
			}
			TokenStyle style = getStyle(tokenClass);
			if (tokenClass == ETokenClass.IDENTIFIER && isKeyword(token.getText(), language, keywords)) {
				style = TokenStyle.KEYWORD;
			}
			spanOffsets.add(token.getOffset());
			styles.add(style);
			spanOffsets.add(token.getEndOffset() + 1);
			styles.add(TokenStyle.PLAIN);
		}
	}

	/** Returns whether the text is one of the keywords in the given language. */
	private static boolean isKeyword(String text, ELanguage language, Set<String> keywords) {
		if (language.isCaseSensitive()) {
			return keywords.contains(text);
		}
		return keywords.stream().anyMatch(keyword -> keyword.toLowerCase(Locale.ROOT)
				.equals(text.toLowerCase(Locale.ROOT)));
	}

	/** Returns the style of tokens of the given class. */
	private static TokenStyle getStyle(ETokenClass tokenClass) {
		switch (tokenClass) {
		case KEYWORD:
			return TokenStyle.KEYWORD;
		case LITERAL:
			return TokenStyle.LITERAL;
		case COMMENT:
			return TokenStyle.COMMENT;
		case SPECIAL:
			return TokenStyle.SPECIAL;
		case ERROR:
			return TokenStyle.ERROR;
		default:
			return TokenStyle.PLAIN;
		}
	}
}
