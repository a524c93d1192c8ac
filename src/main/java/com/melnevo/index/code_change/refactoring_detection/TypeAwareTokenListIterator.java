package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.EnumSet;
import java.util.List;

/** Iterates a list of tokens, knowing the types of the variables that the {@link ScopedTypeLookup} holds. */
public class TypeAwareTokenListIterator {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The types of the variables visible in the tokens. */
	private final ScopedTypeLookup typeLookup;

	/** The position of the current token. */
	private int tokenPos = 0;

	/** Constructor. */
	public TypeAwareTokenListIterator(List<IToken> tokens, ScopedTypeLookup typeLookup) {
		this.tokens = tokens;
		this.typeLookup = typeLookup;
	}

	/** Returns whether the current position holds a token. */
	public boolean hasMoreTokens() {
		return tokenPos < tokens.size();
	}

	/** Moves the current position by the given number of tokens. */
	public void incTokenPos(int increment) {
		tokenPos += increment;
	}

	/** Sets the current position. */
	public void setTokenPos(int tokenPos) {
		this.tokenPos = tokenPos;
	}

	/** Returns the current token. */
	public IToken getCurrentToken() {
		return tokens.get(tokenPos);
	}

	/** Returns the variable of the given name, or null if its type is unknown. */
	public TypedVariable getTypeInfo(String variableName) {
		if (typeLookup == null) {
			return null;
		}
		return typeLookup.getTypeInfo(variableName);
	}

	/** Returns whether the token at the offset from the current position is of one of the types. */
	public boolean isOfAnyType(int offset, EnumSet<ETokenType> tokenTypes) {
		int position = tokenPos + offset;
		return position >= 0 && position < tokens.size() && tokenTypes.contains(tokens.get(position).getType());
	}

	/** Returns whether the tokens from the offset from the current position on are of the given types in order. */
	public boolean isOfType(int offset, ETokenType... tokenTypes) {
		for (int i = 0; i < tokenTypes.length; i++) {
			if (!isOfAnyType(offset + i, EnumSet.of(tokenTypes[i]))) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the tokens from the current position on equal the given tokens in type and text. */
	public boolean isSublist(List<IToken> sublist) {
		if (tokenPos + sublist.size() > tokens.size()) {
			return false;
		}
		for (int i = 0; i < sublist.size(); i++) {
			if (!nameAndTypeEqual(tokens.get(tokenPos + i), sublist.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the current tokens of both iterators have the same type and text. */
	public boolean currentTokenNameAndTypesEqual(TypeAwareTokenListIterator other) {
		return hasMoreTokens() && other.hasMoreTokens() && nameAndTypeEqual(getCurrentToken(), other.getCurrentToken());
	}

	/** Returns whether the tokens have the same type and text. */
	private static boolean nameAndTypeEqual(IToken token, IToken other) {
		return token.getType() == other.getType() && token.getText().equals(other.getText());
	}
}
