package eu.galriro.check.framework.shallowparser.languages.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.languages.BraceShallowParser;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The shallow parser of C#.
 */
public class CsShallowParser extends BraceShallowParser {

	/** The token types that can be identifiers in C#: identifiers and the contextual keywords. */
	public static final Set<ETokenType> VALID_IDENTIFIERS = Collections.unmodifiableSet(EnumSet.of(
			ETokenType.IDENTIFIER, ETokenType.GET, ETokenType.VALUE, ETokenType.VAR, ETokenType.YIELD, ETokenType.ASYNC,
			ETokenType.AWAIT, ETokenType.FROM, ETokenType.SELECT, ETokenType.LET, ETokenType.PARAMETER));

	/** Constructor. */
	public CsShallowParser() {
		super(ELanguage.CS);
	}
}
