package org.solmerio.engine.sourcecode.pattern;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

/**
 * {@link ETokenClass} implementation of {@link TokenPatternBase}.
 */
public class TokenClassPattern extends TokenPatternBase<ETokenClass> {

	/** Creates new instance using the given regular expression. */
	public TokenClassPattern(String regex) {
		super(ETokenClass.class, regex);
	}

	/** {@inheritDoc} */
	@Override
	protected ETokenClass getEnum(IToken token) {
		// The regex is matched against the class of the token's type, not its text. All token
		// types in one class match alike.
		return token.getType().getTokenClass();
	}

}
