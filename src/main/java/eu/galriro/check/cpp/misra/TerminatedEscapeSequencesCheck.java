package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <ccc>
 * <p>
 * This implementation searches string and character literals for any octal and hexadecimal escape sequences that
 * are not terminated by another escape sequence or the literal's end.
 * 
 * </p>
 * <p>
 * <b>Limitations</b>
 * 
 * <ul>
 * <li>
 * Only string and character literals are checked, strings contained in within comments are out of the scope.
 * </li>
 * </ul>
 * 
 * </ccc>
 */

@ACheck(
		name = "Terminate octal and hexadecimal escape sequence",
		description = "Octal and hexadecimal sequences must not be followed by normal characters to prevent "
				+ "confusion about their belonging",
		groupName = "Readability",
		defaultEnablement = EFindingEnablement.RED,
		languages = ELanguage.CPP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "4.1", ruleset = ERuleset.MISRA)
public class TerminatedEscapeSequencesCheck extends TokenFilterCheckBase {

	/**
	 * Tokens of any other type are always valid.
	 */
	private static final EnumSet<ETokenType> CHECKED_TOKENTYPES = EnumSet.of(ETokenType.STRING_LITERAL,
			ETokenType.CHARACTER_LITERAL);

	// This Pattern consists of two elements:
	// 1. A capturing group (group 1), repeated, matching oct. or hex. escape sequences.
	// 1.1. A backslash followed by up to three octal numbers (0-7), matched possessively so no shorter length is tried.
	// 1.2. A backslash followed by an x and any number of hex. numbers (0-9a-fA-F) that is not followed by another
	// hex. number.
	// 2. A negative look ahead. The matched sequence may
	// 2.1. not be followed by any of the terminating characters/escape sequences (ending quote, simple escape
	// sequences, universal character names (lower- and uppercase u)).
	// 2.2. not be followed by another oct. escape sequence
	// 2.3. not be followed by another hex. escape sequence
	private static final Pattern UNTERMINATED_OCTAL_OR_HEXADECIMAL_SEQUENCE = Pattern.compile(
			"(\\\\[0-7]{1,3}+|\\\\x[0-9a-fA-F]+"
			+ "(?![0-9a-fA-F]))+(?!([\"']|\\\\[abefnrtv\\\\'\"?]|\\\\u[0-9a-fA-F]{4}|\\\\U[0-9a-fA-F]{8})|\\\\[0-7]{1,3}"
			+ "|\\\\x[0-9a-fA-F]+)");

	@Override
	protected String getFindingMessage(IToken token) {
		// Calling get() without a check depends on this method only being called for tokens that
		// isValidToken rejected, which always have a match.
		return "`" + getFirstNonterminatedOctalOrHexadecimalEscapeSequence(token).get()
				+ "` is expected to be terminated by another escape sequence or the end of the literal";
	}

	private static Optional<String> getFirstNonterminatedOctalOrHexadecimalEscapeSequence(IToken token) {
		Matcher matcher = UNTERMINATED_OCTAL_OR_HEXADECIMAL_SEQUENCE.matcher(token.getText());
		// "\101A" is flagged because "\101" is followed by "A", which is not a terminator. "\101"
		// followed directly by the closing quote passes.
		if (matcher.find()) {
			// Group 1 repeats, so this returns its last repetition. For the literal "\1\2x",
			// "\1\2" matches and "\2" is reported.
			return Optional.of(matcher.group(1));
		}
		return Optional.empty();
	}

	@Override
	protected boolean isValidToken(IToken token) {
		if (!CHECKED_TOKENTYPES.contains(token.getType())) {
			return true;
		}
		return !getFirstNonterminatedOctalOrHexadecimalEscapeSequence(token).isPresent();
	}
}
