package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;

/** Normalizes all identifiers and literals to one value each; other tokens keep their text. */
public class GenericNormalizer implements ITokenNormalizer {

	/** {@inheritDoc} */
	@Override
	public String normalize(IToken token) {
		if (token.getType().isIdentifier()) {
			return "id";
		}
		if (token.getType().isLiteral()) {
			return "lit";
		}
		return token.getText();
	}
}
