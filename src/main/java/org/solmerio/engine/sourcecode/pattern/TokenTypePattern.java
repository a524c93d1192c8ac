package org.solmerio.engine.sourcecode.pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * {@link ETokenType} implementation of {@link TokenPatternBase}.
 */
public class TokenTypePattern extends TokenPatternBase<ETokenType> {

	/** Creates a new instance using the given regular expression. */
	public TokenTypePattern(String regex) {
		super(ETokenType.class, regex);
	}

	/** {@inheritDoc} */
	@Override
	protected ETokenType getEnum(IToken token) {
		return token.getType();
	}
}
