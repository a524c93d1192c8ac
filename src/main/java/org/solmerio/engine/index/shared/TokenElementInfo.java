package org.solmerio.engine.index.shared;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Version of {@link BasicTokenElementInfo} which includes token information
 * and shallow entities.
 */
public class TokenElementInfo extends BasicTokenElementInfo {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** List of the tokens after applying the processors. */
	@XStreamOmitField
	private final List<IToken> tokens;

	/**
	 * List of the shallow entities after applying the processors. Null if
	 * unit can not be shallow parsed.
	 */
	@XStreamOmitField
	private final List<ShallowEntity> shallowEntities;

	/**
	 * Creates a new instance from an un-filtered string. The filtered file
	 * cannot be created by the {@link TokenElementInfo} and calculating it
	 * "over and over" again does not make sense
	 */
	public TokenElementInfo(String uniformPath, ELanguage language,
			String text, Collection<Deletion> filterDeletions) {
		// Without details the instance gets an empty detail list, so callers never need to pass
		// null.
		this(uniformPath, language, text, filterDeletions,
				Collections.<TokenElementDetailBase> emptyList());
	}

	/**
	 * Creates a new instance from an un-filtered string. The filtered file
	 * cannot be created by the {@link TokenElementInfo} and calculating it
	 * "over and over" again does not make sense
	 */
	public TokenElementInfo(String uniformPath, ELanguage language,
			String text, Collection<Deletion> filterDeletions,
			Collection<TokenElementDetailBase> details) {
		super(uniformPath, language, text, filterDeletions, details);

		// The deletions are copied into a new list, so the caller's collection is only read.
		StringOffsetTransformer offsetTranformer = new StringOffsetTransformer(
				new ArrayList<Deletion>(filterDeletions));
		// Tokens and shallow entities are computed from the filtered text, so their offsets refer
		// to that text and not to getText(). getRawTokens is the unfiltered counterpart.
		String filteredText = offsetTranformer.filterString(getText());
		tokens = ScannerUtils.getTokens(filteredText, getLanguage(),
				getUniformPath());

		// For a language without a shallow parser, shallowEntities stays null, and
		// getShallowEntities passes that null on.
		if (ShallowParserFactory.supportsLanguage(getLanguage())) {
			try {
				shallowEntities = ShallowParserFactory.createParser(
						getLanguage()).parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				// After the language check above, a parser exception is treated as impossible and
				// rethrown unchecked, so the constructor declares no checked exception.
				throw new AssertionError(
						"Can not happend as we checked for the language before!");
			}
		} else {
			shallowEntities = null;
		}
	}

	/** Constructor with already computed tokens and shallow entities. */
	public TokenElementInfo(String uniformPath, ELanguage language,
			String text, Collection<Deletion> filterDeletions,
			Collection<TokenElementDetailBase> details, List<IToken> tokens,
			List<ShallowEntity> shallowEntities) {
		super(uniformPath, language, text, filterDeletions, details);
		// The lists are kept exactly as given and never recomputed. The caller must ensure they
		// belong to the filtered text.
		this.tokens = tokens;
		this.shallowEntities = shallowEntities;
	}

	/**
	 * Creates a copy of the given {@link TokenElementInfo}. Tokens and shallow
	 * entities are shared with the original.
	 */
	protected TokenElementInfo(TokenElementInfo element) {
		super(element);
		// The copy shares the same token and entity lists with the original. Callers only ever
		// receive read-only views of them.
		this.tokens = element.tokens;
		this.shallowEntities = element.shallowEntities;
	}

	/**
	 * Returns an unmodifiable list of {@link IToken}s which represent the text.
	 * 
	 * <p>
	 * <b>NOTE:</b> The tokens are the ones after filtering.
	 */
	public UnmodifiableList<IToken> getTokens() {
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/**
	 * Calculates the number of lines based on the number for new lines in the
	 * file
	 */
	public int calculateNumberOfLines() {
		// Counts lines of the unfiltered text, so filtered-away parts still count.
		return StringUtils.countLines(text);
	}

	/**
	 * Gets raw / un-filtered tokens for the {@link #text current text}.
	 * <p>
	 * <b>WARNING:</b> This is a processor expensive operation since it re-runs
	 * the scanner to get the tokens. I.e. getTokens should be preferred.
	 */
	public List<IToken> getRawTokens() {
		// Scans the unfiltered text on every call. The result is not cached.
		return ScannerUtils.getTokens(getText(), language, getUniformPath());
	}

	/**
	 * Returns an unmodifiable list of {@link ShallowEntity}s or <code>null</code> if
	 * parsing is not supported.
	 * 
	 * <p>
	 * <b>NOTE:</b> Similarly to the tokens, the entities are the ones after
	 * filtering.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntities() {
		if (shallowEntities == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(shallowEntities);
	}

	/**
	 * Accesses the raw shallow entities if any. May be null of the file is not
	 * supported by shallow parsing. Consider using
	 * {@link #getShallowEntities()} instead, which works on the filtered
	 * tokens.
	 * <p>
	 * <b>WARNING:</b> This is a processor expensive operation since it re-runs
	 * the shallow parser on the raw tokens. I.e. getShallowEntities should be
	 * preferred.
	 */
	public List<ShallowEntity> getRawShallowEntities() {
		// Mirrors the constructor: null for languages without a shallow parser.
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}
		try {
			return ShallowParserFactory.createParser(language).parseTopLevel(
					getRawTokens());
		} catch (ShallowParserException e) {
			throw new AssertionError("Impossible, as we checked for language "
					+ language + " before!", e);
		}
	}

	/**
	 * Returns <code>true</code> if this file was filtered completely, i.e. {@link #filterDeletions}
	 * contains a single {@link Deletion} that spans the whole {@link #text}. 
	 */
	public boolean isFilteredCompletely() {
		// Example: for a text of length 120, a single deletion from 0 to 120 counts as complete.
		// Two deletions together covering 0 to 120 do not. A null text always gives false.
		return filterDeletions.size() == 1 && text != null 
				&& filterDeletions.get(0).getStartOffset() == 0 && filterDeletions.get(0).getEndOffset() == text.length();
	}
}
