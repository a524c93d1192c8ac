package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The content of a {@link MatchRegion}: its tokens without comments, as texts and types, from which the content hash
 * and the hashes of its statements are computed.
 */
public class MatchRegionContent implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The texts of the tokens, comments excluded. */
	private final ArrayList<String> filteredTokenTexts = new ArrayList<>();

	/** The types of the tokens, comments excluded. */
	private final ArrayList<ETokenType> filteredTokenTypes = new ArrayList<>();

	/** The language of the content. */
	private final ELanguage language;

	/** Constructor. */
	public MatchRegionContent(List<IToken> tokens, ELanguage language) {
		this.language = language;
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				filteredTokenTexts.add(token.getText());
				filteredTokenTypes.add(token.getType());
			}
		}
	}

	/** Returns the texts of the tokens, comments excluded. */
	public List<String> getFilteredTokenTexts() {
		return filteredTokenTexts;
	}

	/** Returns the types of the tokens, comments excluded. */
	public List<ETokenType> getFilteredTokenTypes() {
		return filteredTokenTypes;
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the hash of the content: equal for regions with the same tokens, whatever comments and layout. */
	public String calculateContentHash() {
		return StringUtils.encodeAsHex(digest(filteredTokenTexts).getBytes());
	}

	/** Returns the hashes of the statements (token sequences ending in ; { or }) with their counts. */
	public CounterSet<MD5Digest> getStatementHashes() {
		CounterSet<MD5Digest> hashes = new CounterSet<>();
		List<String> statement = new ArrayList<>();
		for (String text : filteredTokenTexts) {
			statement.add(text);
			if (text.equals(";") || text.equals("{") || text.equals("}")) {
				hashes.inc(digest(statement));
				statement.clear();
			}
		}
		if (!statement.isEmpty()) {
			hashes.inc(digest(statement));
		}
		return hashes;
	}

	/** Returns the MD5 digest of the given texts, separated by a character no token contains. */
	private static MD5Digest digest(List<String> texts) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			for (String text : texts) {
				digest.update(text.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			return new MD5Digest(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("MD5 is available in every Java runtime", e);
		}
	}
}
