package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Recognizes ABAP method call statements: <code>CALL METHOD obj-&gt;m EXPORTING a = x.</code> and
 * functional calls <code>[r =] obj-&gt;m( a = x ).</code>, <code>cl=&gt;m( ... )</code>,
 * <code>m( ... )</code>.
 */
public class AbapMethodCallRecognizer {

	/** Returns the call of the statement's tokens, or empty if the statement is no method call. */
	public static Optional<MethodCallInfo> parse(List<IToken> tokens) {
		int start;
		if (tokens.size() > 2 && tokens.get(0).getType() == ETokenType.CALL
				&& tokens.get(1).getType() == ETokenType.METHOD) {
			start = 2;
		} else {
			start = tokens.size() > 2 && tokens.get(1).getType() == ETokenType.EQ ? 2 : 0;
			int end = start;
			while (end + 1 < tokens.size() && (tokens.get(end + 1).getType() == ETokenType.ARROW
					|| tokens.get(end + 1).getType() == ETokenType.EQGT)) {
				end += 2;
			}
			if (end + 1 >= tokens.size() || !tokens.get(end).getType().isIdentifier()
					|| tokens.get(end + 1).getType() != ETokenType.LPAREN) {
				return Optional.empty();
			}
		}
		MethodCallInfo info = new MethodCallInfo();
		for (int i = start; i + 2 < tokens.size(); i++) {
			if (tokens.get(i + 1).getType() == ETokenType.EQ && AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(i))
					&& tokens.get(i + 2).getType() != ETokenType.EQ) {
				info.namedParameters.put(tokens.get(i).getText(), tokens.get(i + 2).getText());
			}
		}
		return Optional.of(info);
	}

	/** A recognized method call. */
	public static class MethodCallInfo {

		/** The actual parameters (as written) by formal parameter name (in any case). */
		private final Map<String, String> namedParameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		/** Returns the actual parameters by formal parameter name (in any case). */
		public Map<String, String> getNamedParameters() {
			return namedParameters;
		}
	}
}
