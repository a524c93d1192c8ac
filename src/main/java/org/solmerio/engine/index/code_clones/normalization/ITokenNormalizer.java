package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;

/** Normalizes tokens for clone detection, so that copies with renamed parts are found. */
public interface ITokenNormalizer {

	/** Returns the normalized content of the token. */
	String normalize(IToken token);
}
