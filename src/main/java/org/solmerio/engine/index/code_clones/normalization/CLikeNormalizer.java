package org.solmerio.engine.index.code_clones.normalization;

import java.util.EnumSet;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Normalizer of C-like languages: like {@link GenericNormalizer}, but the literals that change
 * the meaning of a statement (true, false, null) keep their text.
 */
public class CLikeNormalizer extends GenericNormalizer {

	/** The literal types that keep their text. */
	private static final Set<ETokenType> KEPT_LITERALS = EnumSet.of(ETokenType.BOOLEAN_LITERAL,
			ETokenType.NULL_LITERAL);

	/** {@inheritDoc} */
	@Override
	public String normalize(IToken token) {
		if (KEPT_LITERALS.contains(token.getType())) {
			return token.getText();
		}
		return super.normalize(token);
	}
}
