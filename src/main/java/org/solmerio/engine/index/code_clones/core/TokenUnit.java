package org.solmerio.engine.index.code_clones.core;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/** One token of a statement with its normalized content. */
public class TokenUnit {

	/** The token. */
	private final IToken token;

	/** The normalized content. */
	private final String content;

	/** Constructor. */
	public TokenUnit(IToken token, String content) {
		this.token = token;
		this.content = content;
	}

	/** Returns the type of the token. */
	public ETokenType getType() {
		return token.getType();
	}

	/** Returns the text of the token. */
	public String getUnnormalizedContent() {
		return token.getText();
	}

	/** Returns the normalized content. */
	public String getContent() {
		return content;
	}

	/** Returns the token. */
	public IToken getToken() {
		return token;
	}
}
