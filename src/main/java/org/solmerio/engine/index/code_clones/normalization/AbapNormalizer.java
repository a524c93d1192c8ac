package org.solmerio.engine.index.code_clones.normalization;

import java.util.Locale;

import eu.galriro.check.framework.scanner.IToken;

/** Normalizer of ABAP: like {@link GenericNormalizer}, but keywords compare case-insensitively. */
public class AbapNormalizer extends GenericNormalizer {

	/** {@inheritDoc} */
	@Override
	public String normalize(IToken token) {
		return super.normalize(token).toUpperCase(Locale.ROOT);
	}
}
