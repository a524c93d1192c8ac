package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * A boolean condition of a decision, as its tokens.
 */
public class Condition {

	/** The tokens. */
	private final List<IToken> tokens;

	/** Constructor. */
	public Condition(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Returns the tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}
}
