package eu.galriro.check.base;

import static eu.galriro.check.framework.scanner.ETokenType.AND;
import static eu.galriro.check.framework.scanner.ETokenType.CASE;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS_DATA;
import static eu.galriro.check.framework.scanner.ETokenType.CONSTANTS;
import static eu.galriro.check.framework.scanner.ETokenType.DATA;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.EQUIV;
import static eu.galriro.check.framework.scanner.ETokenType.GET;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.NOT;
import static eu.galriro.check.framework.scanner.ETokenType.OR;
import static eu.galriro.check.framework.scanner.ETokenType.RETURN;
import static eu.galriro.check.framework.scanner.ETokenType.STATICS;
import static eu.galriro.check.framework.scanner.ETokenType.TYPES;
import static eu.galriro.check.framework.scanner.ETokenType.VALUE;
import static eu.galriro.check.framework.scanner.ETokenType.WHEN;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for creating findings based on certain hard-coded literals within a
 * project.
 */
public abstract class HardCodedLiteralsCheckBase extends CheckImplementationBase {

	private static final EnumSet<ETokenType> BOOLEAN_OPERATORS = EnumSet.of(AND,
			OR, NOT, EQUIV);

	private static final EnumSet<ETokenType> DATA_VALUE_DEFINITIONS = EnumSet.of(
			CLASS_DATA, CONSTANTS, DATA, STATICS, TYPES);

	/** The corresponding tokens of the currently processed entity. */
	protected List<IToken> preprocessedTokens;

	/** Pattern for the character literal values that may become findings. */
	private Pattern literalPattern;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// The pattern is rebuilt on every run, so a changed getLiteralRegex result takes effect on
		// the next execute.
		buildLiteralPattern();

		for (ShallowEntity entity : context.getAbstractSyntaxTree()) {
			// The lookup helpers index into this field. It must hold the current entity's tokens
			// before any literal of that entity is checked.
			preprocessedTokens = entity.includedTokens();

			List<IToken> characterLiterals = preprocessedTokens
					.stream()
					.filter(token -> CheckUtils.STRING_LITERALS.contains(token.getType()))
					.collect(Collectors.toList());

			for (IToken literal : characterLiterals) {

				checkCharacterLiteral(literal);
			}
		}
	}

	/**
	 * Checks whether the literal pattern is set and transforms it in a compiled
	 * pattern, if this is the case. Otherwise all character literals are accepted.
	 */
	private void buildLiteralPattern() {
		String regex = getLiteralRegex();

		// A null or empty regex disables filtering. isMatchingLiteral then accepts every literal.
		if (StringUtils.isEmpty(regex)) {
			literalPattern = null;
			return;
		}
		literalPattern = Pattern.compile(regex);
	}

	/**
	 * Checks the literal for findings. If only specific patterns should be found
	 * ({@link #isMatchingLiteral(IToken)}), an additional check is performed.
	 */
	private void checkCharacterLiteral(IToken literal) throws CheckException {
		// The regex filter always runs first. The identifier lookup is reached only for literals
		// that pass it.
		if (!isMatchingLiteral(literal)) {
			return;
		}

		// When this returns true, the identifier lookup and isMatchingIdentifier are skipped.
		if (findAllMatchingLiteral()) {
			createFindingForLiteral(literal);
			return;
		}
		Optional<IToken> identifier = lookupIdentifier(literal);
		if (identifier.isPresent() && isMatchingIdentifier(identifier.get())) {
			createFindingForLiteral(literal);
		}

	}

	/**
	 * Looks in some specific locations for an identifier in relation to the literal.
	 * 
	 * @param literal Corresponding literalToken
	 * @return Identifier, if found in some specific location.
	 * @throws CheckException if the language of the token could not be determined.
	 */
	private Optional<IToken> lookupIdentifier(IToken literal) throws CheckException {
		// Language-specific lookups are tried first. The left-hand operand is tried before the
		// right-hand one, and the first hit wins.
		Optional<IToken> identifier = languageSpecificLookup(literal);
		if (!identifier.isPresent()) {
			identifier = lookupIdentifierIfInOperation(literal, true);
		}
		if (!identifier.isPresent()) {
			identifier = lookupIdentifierIfInOperation(literal, false);
		}
		return identifier;
	}

	/**
	 * Looks in some specific locations for an identifier in relation to the literal
	 * if the token is from a specific language.
	 * 
	 * @param literal Corresponding literalToken
	 * @return Identifier, if found in some specific location.
	 * @throws CheckException if the language of the token is not defined
	 */
	private Optional<IToken> languageSpecificLookup(IToken literal) throws CheckException {

		switch (literal.getLanguage()) {
		// When no property is found, C# falls through to the new-statement lookup used by the
		// following languages.
		case CS:
			Optional<IToken> identifier = lookupIdentifierIfInProperty(literal);
			if (identifier.isPresent()) {
				return identifier;
			}

		case JAVA:
		case CPP:
		case GOSU:
		case JAVASCRIPT:
			return lookupIdentifierIfInNewStatement(literal);

		// When no CASE/WHEN match is found, ABAP falls through to the VB definition lookup.
		case ABAP:
			identifier = lookupIdentifierIfInCaseWhen(literal);
			if (identifier.isPresent()) {
				return identifier;
			}

		case VB:
			return lookupIdentifierIfInDefinition(literal);

		case KOTLIN:
		case GROOVY:
		case XTEND:
		case SWIFT:
		case PHP:
		case PYTHON:
		case RUST:
			return Optional.empty();

		// Any language not listed aborts the check with an exception instead of silently skipping
		// the literal.
		default:
			throw new CheckException("Language " + literal.getLanguage() + " of " + literal + " not supported.");
		}
	}

	/** Creates a finding at the given token. */
	private void createFindingForLiteral(IToken literal) throws CheckException {
		// Single quotes become backticks in the message text.
		createFinding(
				getFindingsMessageText() + " " + literal.getText().replaceAll("'", "`"),
				literal);
	}

	/**
	 * Checks whether a token is a character literal matching the predefined pattern.
	 */
	protected boolean isMatchingLiteral(IToken literal) {

		if (literalPattern == null) {
			return true;
		}

		// The regex must match the whole unquoted literal text, not just a part of it.
		return literalPattern.matcher(CheckUtils.getUnquotedTextForCharacterLiteral(literal)).matches();
	}

	/**
	 * Returns true, if any character literal should become a finding. Returns false,
	 * if only the character literals following a specific pattern should become a
	 * finding.
	 */
	protected boolean findAllMatchingLiteral() {
		return false;
	}

	/**
	 * If {@link #findAllMatchingLiteral()} returns false, this method is called to
	 * get the corresponding identifier from the character literal.
	 * 
	 * @param literal      The character literal token.
	 * @param leftHandSide Direction of the lookup. If true then the identifier
	 *                     should be in the left-hand side. For example:
	 *                     {@code if (identifier == "abc")}
	 * @return the identifier that is related to the given literal.
	 */
	protected Optional<IToken> lookupIdentifierIfInOperation(IToken literal, boolean leftHandSide) {
		// With -1 the scan moves left from the literal and with +1 it moves right. The operator is
		// one step away and the identifier two.
		int lookupDirection = 1;
		if (leftHandSide) {
			lookupDirection = -1;
		}

		int literalIndex = preprocessedTokens.indexOf(literal);
		int operatorIndex = literalIndex + lookupDirection;
		int identifierIndex = operatorIndex + lookupDirection;
		// A `<name>` field symbol takes one more token, so the identifier index moves one further
		// in the scan direction.
		if (isFieldSymbolAt(identifierIndex)) {

			identifierIndex += lookupDirection;
		}
		// Bounds are checked only for the identifier index. The token beside the literal must be a
		// non-boolean operator or '('.
		if (identifierIndex >= 0 && identifierIndex < preprocessedTokens.size()
				&& isOperatorOrLParan(preprocessedTokens.get(operatorIndex))
				&& preprocessedTokens.get(identifierIndex).getType().isIdentifier()) {
			return Optional.of(preprocessedTokens.get(identifierIndex));
		}

		// As a fallback to the left, the check moves two tokens further. Example: literal at 5
		// gives identifier candidate 3, and the fallback checks 1.
		if (leftHandSide && identifierIndex >= 2) {
			identifierIndex -= 2;
			if (preprocessedTokens.get(identifierIndex).getType().isIdentifier()) {
				return Optional.of(preprocessedTokens.get(identifierIndex));
			}
		}

		return Optional.empty();
	}

	/** Returns true, if the given token is an operator or LPAREN. */
	private static boolean isOperatorOrLParan(IToken token) {
		ETokenType tokenType = token.getType();
		// AND, OR, NOT and EQUIV do not count as operators here, so an operand of a boolean
		// connective is never linked to the literal.
		return (!BOOLEAN_OPERATORS.contains(tokenType) && tokenType.isOperator())
				|| tokenType == LPAREN;
	}

	/** Returns true if the token with the given position is a field symbol. */
	private boolean isFieldSymbolAt(int pos) {
		// pos must have a neighbour on both sides. pos is then moved onto the name when it points
		// at '<' or '>'.
		if (pos >= 1 && pos < preprocessedTokens.size() - 1) {
			IToken token = preprocessedTokens.get(pos);
			// Example: for tokens `< fs >` at 4..6, pos 4 and pos 6 both shift to 5, and 4 and 6
			// are then checked as LT and GT.
			if (token.getType() == LT) {
				pos++;
			} else if (token.getType() == GT) {
				pos--;
			}
			IToken tokenBefore = preprocessedTokens.get(pos - 1);
			IToken tokenAfter = preprocessedTokens.get(pos + 1);
			return tokenBefore.getType() == LT && tokenAfter.getType() == GT;
		}
		return false;
	}

	/**
	 * Looks for the control identifier used for the `CASE WHEN` list the
	 * literal is used in.
	 */
	protected Optional<IToken> lookupIdentifierIfInCaseWhen(IToken literal) {
		int literalIndex = preprocessedTokens.indexOf(literal);

		if (literalIndex >= 1 && preprocessedTokens.get(literalIndex - 1).getType() == WHEN) {
			/*
			 * The prefix `CASE <control identifier>` can be looked-up in the list of
			 * tokens.
			 */
			for (int currentIndex = literalIndex - 1;
					currentIndex >= 0; currentIndex--) {
				if (preprocessedTokens.get(currentIndex).getType() == CASE) {

					// The search stops at the nearest CASE to the left. The token right after it
					// is taken as the control identifier.
					IToken caseControlIdentifier = preprocessedTokens.get(currentIndex + 1);
					if (caseControlIdentifier.getType() == ETokenType.LOWER) {

						/*
						 * Sometimes the variable token is shown as a lower token instead of
						 * an identifier, if it is not predefined.
						 */
						caseControlIdentifier = preprocessedTokens.get(currentIndex + 2);
					}
					if (caseControlIdentifier.getType().isIdentifier()) {
						return Optional.of(caseControlIdentifier);
					}
					return Optional.empty();
				}
			}
			return Optional.empty();
		}

		return Optional.empty();
	}

	/**
	 * Looks if the variable is declared in the list of {@link #DATA_VALUE_DEFINITIONS}
	 * and then returns the corresponding identifier.
	 */
	protected Optional<IToken> lookupIdentifierIfInDefinition(IToken literal) {
		int literalIndex = preprocessedTokens.indexOf(literal);
		// The literal must directly follow VALUE. The scan then walks back to the start of the
		// statement.
		if (literalIndex >= 1 && preprocessedTokens.get(literalIndex - 1).getType() == VALUE) {
			for (int currentIndex = literalIndex - 1; currentIndex >= 0; currentIndex--) {
				ETokenType currentTokenType = preprocessedTokens.get(currentIndex).getType();
				// Index 0 or a preceding DOT marks a statement start. Only there does a definition
				// keyword count, and the token after it is returned.
				boolean isStartOfStatement = currentIndex == 0 || preprocessedTokens.get(currentIndex - 1).getType() == DOT;
				if (isStartOfStatement && DATA_VALUE_DEFINITIONS.contains(currentTokenType)) {
					Optional<IToken> identifier = Optional.of(preprocessedTokens.get(currentIndex + 1));
					if (identifier.isPresent()) {
						return identifier;
					}
				}
				// Reaching a DOT ends the search, so the scan never leaves the current statement.
				if (currentTokenType == DOT) {
					return Optional.empty();
				}
			}
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Looks for the property the literal is used in.
	 */
	protected Optional<IToken> lookupIdentifierIfInProperty(IToken literal) {
		int literalIndex = preprocessedTokens.indexOf(literal);

		// The literal must directly follow RETURN. The token two places before the nearest GET to
		// its left is returned.
		if (literalIndex >= 1 && preprocessedTokens.get(literalIndex - 1).getType() == RETURN) {
			/**
			 * The literal can be part of a property.`<modifier> <type> <identifier> {
			 * [get|set] }`
			 */
			for (int currentIndex = literalIndex - 1; currentIndex >= 0; currentIndex--) {
				ETokenType currentTokenType = preprocessedTokens.get(currentIndex).getType();
				if (currentTokenType.equals(GET)) {
					Optional<IToken> identifier = Optional.of(preprocessedTokens.get(currentIndex - 2));
					if (identifier.isPresent()) {
						return identifier;
					}
				}
			}
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Checks whether a literal is directly used in a new statement
	 * {@code identifier = new Type("literal"} and returns the identifier.
	 */
	protected Optional<IToken> lookupIdentifierIfInNewStatement(IToken literal) {
		int literalIndex = preprocessedTokens.indexOf(literal);
		// This expects the layout `x = new Type ( literal`, where the literal is at 5, NEW at 2
		// and the identifier at 0.
		if (literalIndex >= 5 && preprocessedTokens.get(literalIndex - 3).getType() == NEW) {
			IToken identifier = preprocessedTokens.get(literalIndex-5);
			if (identifier.getType() == IDENTIFIER) {
				return Optional.of(identifier);
			}
			return Optional.empty();
		}
		return Optional.empty();
	}



	/** Returns the regex matching the only character literal that should be findings. */
	protected abstract String getLiteralRegex();

	/** Checks whether the identifier is linked to a finding. */
	protected abstract boolean isMatchingIdentifier(IToken identifier);

	/** Text for the findings message. */
	protected abstract String getFindingsMessageText();
}
