package org.solmerio.engine.sourcecode.pattern;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression over token lists, written with the names of an enum attribute of the
 * tokens in angle brackets, e.g. <code>&lt;CALL&gt;&lt;FUNCTION&gt;(&lt;IDENTIFIER&gt;|&lt;STRING_LITERAL&gt;)</code>.
 * Each token is matched as its enum name in angle brackets.
 * 
 * @param <E>
 *            the enum of the token attribute
 */
public abstract class TokenPatternBase<E extends Enum<E>> {

	/** The compiled expression. */
	private final Pattern pattern;

	/** Constructor. */
	protected TokenPatternBase(Class<E> enumClass, String regex) {
		for (Matcher matcher = Pattern.compile("<(\\w+)>").matcher(regex); matcher.find();) {
			Enum.valueOf(enumClass, matcher.group(1));
		}
		this.pattern = Pattern.compile(regex);
	}

	/** Returns the enum value of the token that the pattern matches. */
	protected abstract E getEnum(IToken token);

	/** Returns the token sublists of all non-overlapping matches, from left to right. */
	public List<List<IToken>> matchAll(List<IToken> tokens) {
		StringBuilder text = new StringBuilder();
		List<Integer> tokenStarts = new ArrayList<>();
		for (IToken token : tokens) {
			tokenStarts.add(text.length());
			text.append('<').append(getEnum(token).name()).append('>');
		}
		tokenStarts.add(text.length());
		List<List<IToken>> matches = new ArrayList<>();
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			if (matcher.end() > matcher.start()) {
				matches.add(tokens.subList(tokenStarts.indexOf(matcher.start()), tokenStarts.indexOf(matcher.end())));
			}
		}
		return matches;
	}
}
