package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.EnumSet;
import java.util.List;

/**
 * Contains all token instances to compare life-sequences of tokens and to run
 * basic tests on the current token sequences and on the (subsequent) sequence
 * that have not been read yet.
 * <p>
 * Supports type analysis via {@link ScopedTypeLookup}s.
 */
public class ParallelTokenListIterator {

	/** The "old" token iterator (original). */
	private final TypeAwareTokenListIterator oldTokenListIterator;

	/** The "new" token iterator (current). */
	private final TypeAwareTokenListIterator newTokenListIterator;

	/** Creates a new {@link ParallelTokenListIterator}. */
	public ParallelTokenListIterator(List<IToken> oldTokens, ScopedTypeLookup oldTypeLookup, List<IToken> newTokens,
			ScopedTypeLookup newTypeLookup) {
		// Both streams move in lockstep through next(). Only skipTokens, oldEquals and newEquals
		// move one stream alone.
		this.oldTokenListIterator = new TypeAwareTokenListIterator(oldTokens, oldTypeLookup);
		this.newTokenListIterator = new TypeAwareTokenListIterator(newTokens, newTypeLookup);
	}

	/** Resets both token streams to the first token (at position 0). */
	public void reset() {
		oldTokenListIterator.setTokenPos(0);
		newTokenListIterator.setTokenPos(0);
	}

	/**
	 * Increases current token sequence position by 1 and returns true if there are
	 * still tokens left and false otherwise. A new position that does not exist
	 * will not be set (the current position that exists will be kept).
	 * <p>
	 * This method has to be called on both token sequences simultaneously!
	 * <p>
	 * In contrast to {@link #hasMoreTokens()}, this also executes all necessary
	 * steps to keep up the {@link ScopedTypeLookup}s, if it finds valid new
	 * positions.
	 *
	 * @return <code>true</code> if there is a next token, <code>false</code>
	 *         otherwise.
	 */
	public boolean next() {
		// Advances only while both streams have tokens left, so neither position moves past the
		// end.
		if (hasMoreTokens()) {
			oldTokenListIterator.incTokenPos(1);
			newTokenListIterator.incTokenPos(1);
		}
		return hasMoreTokens();
	}

	/** Returns the current token text of the first ("old") token stream. */
	public String getOldTokenText() {
		return oldTokenListIterator.getCurrentToken().getText();
	}

	/** Returns the current token text of the second ("new") token stream. */
	public String getNewTokenText() {
		return newTokenListIterator.getCurrentToken().getText();
	}

	/**
	 * Returns true if the first ("old") token stream at the given <i>offset</i> has
	 * one of the token types in the given list (specified by
	 * <i>tokenTypes</i>). In other words:
	 * 
	 * <pre>
	 * tokens[oldTokenOffset + offset].type is in tokenTypes
	 * </pre>
	 */
	private boolean oldIsOfAnyType(int offset, EnumSet<ETokenType> tokenTypes) {
		return oldTokenListIterator.isOfAnyType(offset, tokenTypes);
	}

	/**
	 * Returns true if the first ("old") token stream at its current
	 * <i>tokenOffset</i> has one of the specified token <i>tokenTypes</i>). In
	 * other words:
	 * 
	 * <pre>
	 * tokens[oldTokenOffset].type is in tokenTypes
	 * </pre>
	 */
	private boolean oldIsOfAnyType(EnumSet<ETokenType> tokenTypes) {
		return oldIsOfAnyType(0, tokenTypes);
	}

	/**
	 * Returns true if the second ("new") token stream at the given <i>offset</i>
	 * has one of the token types in the given list (specified by
	 * <i>tokenTypes</i>). In other words:
	 * 
	 * <pre>
	 * tokens[newTokenOffset + offset].type is in tokenTypes
	 * </pre>
	 */
	private boolean newIsOfAnyType(int offset, EnumSet<ETokenType> tokenTypes) {
		return newTokenListIterator.isOfAnyType(offset, tokenTypes);
	}

	/**
	 * Returns true if the second ("new") token stream at its current
	 * <i>tokenOffset</i> has one of the specified token <i>tokenTypes</i>). In
	 * other words:
	 * 
	 * <pre>
	 * tokens[newTokenOffset].type is in tokenTypes
	 * </pre>
	 */
	private boolean newIsOfAnyType(EnumSet<ETokenType> tokenTypes) {
		return newIsOfAnyType(0, tokenTypes);
	}

	/**
	 * Returns true if both the old ("old") and the ("new") token stream have exact
	 * one of the token sequence (incl. his offset), specified by the parameter
	 * <i>tokenTypes</i>.
	 * 
	 * In other words: Returns true if both token stream hold:
	 * 
	 * <pre>
	 * tokens[Offset + currentTokenPos].type equals tokenTypes
	 * </pre>
	 */
	public boolean bothMatchTypeSequence(int offset, ETokenType... tokenTypes) {
		// True only if both streams match the whole type sequence at the same offset.
		return oldTokenListIterator.isOfType(offset, tokenTypes) && newTokenListIterator.isOfType(offset, tokenTypes);
	}

	/** Checks, if both token sequences have some other token left to analyze. */
	public boolean hasMoreTokens() {
		// False as soon as either stream is exhausted, so the shorter stream ends any comparison.
		return oldTokenListIterator.hasMoreTokens()
				&& newTokenListIterator.hasMoreTokens();
	}

	/**
	 * Returns the {@link TypedVariable} for the variable with the specified name
	 * that is valid at the current position of the old token stream, or null if
	 * there is no {@link TypedVariable} available.
	 *
	 * @param variableName The name of the variable.
	 * @return The {@link TypedVariable} for the token.
	 */
	public TypedVariable getOldTypeInfo(String variableName) {
		return oldTokenListIterator.getTypeInfo(variableName);
	}

	/**
	 * Returns the {@link TypedVariable} for the variable with the specified name
	 * that is valid at the current position of the new token stream, or null if
	 * there is no {@link TypedVariable} available.
	 * 
	 * @param variableName The name of the variable.
	 * @return The {@link TypedVariable} for the token.
	 */
	public TypedVariable getNewTypeInfo(String variableName) {
		return newTokenListIterator.getTypeInfo(variableName);
	}

	/**
	 * Increases the current token position of both token streams while the current
	 * tokens are equal in type and text and neither of them is of one of the
	 * <i>stopTokenTypes</i>. Stops at the first pair of tokens that are not equal
	 * and returns false in that case.
	 * <p>
	 * All token types specified in <i>ignoredTokenTypes</i> will be skipped while
	 * progressing in the token streams.
	 * 
	 * @param stopTokenTypes    The list of token types, where the iteration
	 *                          <b>should stop</b>.
	 * @param ignoredTokenTypes The list of token types that are skipped.
	 * @return <code>true</code> if there are still tokens left, <code>false</code>
	 *         otherwise or if unequal tokens were found.
	 */
	public boolean proceedToNext(EnumSet<ETokenType> stopTokenTypes,
			EnumSet<ETokenType> ignoredTokenTypes) {
		// Ignored tokens are skipped first, so the first compared pair is never an ignored token.
		skipTokens(ignoredTokenTypes);
		// Equal pairs that are not stop types are consumed here. A stop-type token in either
		// stream is left for the caller's rename checks.
		while (hasMoreTokens() && !oldIsOfAnyType(stopTokenTypes)
				&& !newIsOfAnyType(stopTokenTypes)) {
			// Not same token == not same class or different token text
			if (!tokenNameAndTypesEqual()) {
				return false;
			}
			// Both streams advance together, then each skips ignored tokens on its own. For
			// example, two comments in the old stream and none in the new one stay aligned when
			// comments are ignored.
			next();
			skipTokens(ignoredTokenTypes);
		}
		// False if either stream ran out. True means both streams are positioned on a stop-type
		// token pair.
		return hasMoreTokens();
	}

	/**
	 * Jumps the specified token streams to the next non-ignored tokens.
	 * 
	 * @param ignoredTokenTypes the token types that should be skipped.
	 */
	private void skipTokens(EnumSet<ETokenType> ignoredTokenTypes) {
		// Each stream skips independently, so the streams may move by different counts.
		while (oldTokenListIterator.hasMoreTokens() && oldIsOfAnyType(ignoredTokenTypes)) {
			oldTokenListIterator.incTokenPos(1);
		}
		while (newTokenListIterator.hasMoreTokens() && newIsOfAnyType(ignoredTokenTypes)) {
			newTokenListIterator.incTokenPos(1);
		}
	}

	/** Checks whether the current tokens of both token streams are equal. */
	public boolean tokenNameAndTypesEqual() {
		return oldTokenListIterator.currentTokenNameAndTypesEqual(newTokenListIterator);
	}

	/** Returns true if both token streams reached the end of the stream. */
	public boolean bothEndsReached() {
		return !oldTokenListIterator.hasMoreTokens() && !newTokenListIterator.hasMoreTokens();
	}

	/**
	 * Checks whether the parameter list of tokens is equal to some tokens in the
	 * current token stream of the {@link #oldTokenListIterator}, starting with the
	 * current token.
	 * <p>
	 * If they are, then the {@link #oldTokenListIterator} will proceed to the last
	 * token of the matched sequence.
	 *
	 * @param sublist The list of tokens.
	 * @return <code>true</code> if the tokens in the original token stream are
	 *         equal, otherwise <code>false</code>.
	 */
	public boolean oldEquals(List<IToken> sublist) {
		boolean contains = oldTokenListIterator.isSublist(sublist);
		if (contains) {
			// This moves to the last matched token rather than past it, so a following next()
			// steps beyond the sequence. For example, a three-token match starting at position 5
			// leaves position 7. Only the old stream moves.
			oldTokenListIterator.incTokenPos(sublist.size() - 1);
		}
		return contains;
	}

	/**
	 * Checks whether the parameter list of tokens is equal to some tokens in the
	 * current token stream of the {@link #newTokenListIterator}, starting with the
	 * current token.
	 * <p>
	 * If they are, then the {@link #newTokenListIterator} will proceed to the last
	 * token of the matched sequence.
	 *
	 * @param sublist The list of tokens.
	 * @return <code>true</code> if the tokens in the current token stream are
	 *         equal, otherwise <code>false</code>.
	 */
	public boolean newEquals(List<IToken> sublist) {
		boolean contains = newTokenListIterator.isSublist(sublist);
		if (contains) {
			// This moves to the last matched token, as in oldEquals. Only the new stream moves.
			newTokenListIterator.incTokenPos(sublist.size() - 1);
		}
		return contains;
	}

	/**
	 * Prints the state of both token streams.
	 */
	@Override
	public String toString() {
		return oldTokenListIterator + "\n" + newTokenListIterator;
	}
}
