package com.melnevo.index.search;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ILenientScanner;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerFactory;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.solmerio.engine.text.identifier.CompoundBreaker;
import org.solmerio.engine.text.identifier.EStemmer;
import org.solmerio.engine.text.identifier.EStopWords;

/**
 * A token stream for source code tailored towards the needs of text search. It
 * uses a lenient {@link ILenientScanner} to tokenize source code. Tokens are
 * handled as follows:
 * <ul>
 * <li>Identifiers: The whole identifier is inserted in lower case, followed by
 * its stemmed compound parts. These appear with the type "identifier".</li>
 * <li>String literals: These are split into stemmed words, with the type
 * "string".</li>
 * <li>Comments: These are split into stemmed words, with the type
 * "comment".</li>
 * <li>Words: These are stemmed and appear with the type "word".</li>
 * </ul>
 * Stop words and overly long words are skipped. All terms are lower case.
 */
final class SourceCodeTokenStream extends Tokenizer {

	private static final int MAXIMAL_WORD_LENGTH = 500;
	private static final String IDENTIFIER_TOKEN_TYPE = "identifier";
	/**
	 * Matches only runs of at least two characters that start with a letter. Without the
	 * UNICODE_CHARACTER_CLASS flag, \p{Alpha} covers only ASCII letters.
	 */
	private static final Pattern WORD_PATTERN = Pattern.compile("\\p{Alpha}\\p{Alnum}+");

	/**
	 * Compared in lower case, so "Get" and "SET" are stop words too.
	 */
	private static final Set<String> ADDITIONAL_STOPWORDS_LOWERCASE = new HashSet<>(Arrays.asList("get", "set"));

	/** The current scanned language */
	private final ELanguage language;

	/** The current scanner used to parse the file. */
	private ILenientScanner scanner;

	private final CharTermAttribute termText = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAttribute = addAttribute(OffsetAttribute.class);
	private final TypeAttribute typeAttribute = addAttribute(TypeAttribute.class);

	/**
	 * Buffers the tokens produced from the current scanner token, e.g. the parts
	 * of a compound identifier.
	 */
	private final Deque<TokenDescriptor> tokenQueue = new LinkedList<>();

	/**
	 * Constructor.
	 *
	 * @param language
	 *            The language of the file
	 * @param reader
	 *            the {@link Reader} of the source file
	 */

	public SourceCodeTokenStream(ELanguage language, Reader reader) {
		super(reader);
		this.language = language;
		// The scanner is created here, because incrementToken needs one before the first reset
		// call.
		reset(reader);
	}

	@Override
	public boolean incrementToken() throws IOException {
		clearAttributes();

		// One scanner token can yield no terms (stop words, other token types) or several.
		// Scanning continues until the queue has a term, and a null or EOF token ends the stream.
		while (tokenQueue.isEmpty()) {
			IToken token = scanner.getNextToken();
			if (token == null || token.getType() == ETokenType.EOF) {
				return false;
			}
			processToken(token);
		}

		TokenDescriptor next = tokenQueue.poll();
		termText.setEmpty().append(next.text);
		// correctOffset maps positions back through any character filters in front of this
		// tokenizer.
		offsetAttribute.setOffset(correctOffset(next.start), correctOffset(next.start + next.text.length()));
		typeAttribute.setType(next.type);
		return true;
	}

	private void processToken(IToken token) {
		ETokenType tokenType = token.getType();

		if (tokenType.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
			insertWords(token, "comment");
		} else if (tokenType == ETokenType.STRING_LITERAL) {
			insertWords(token, "string");
		} else if (tokenType == ETokenType.IDENTIFIER) {
			insertIdentifier(token);
		} else if (tokenType == ETokenType.WORD) {
			if (!isStopWord(token.getText()) && !isTooLong(token.getText())) {
				// push and poll both use the head of the deque. Of the terms produced from one
				// scanner token, the last pushed is emitted first.
				tokenQueue.push(new TokenDescriptor(stem(token.getText().toLowerCase()), token.getOffset(), "word"));
			}
		}
	}

	/**
	 * Inserts words in the string into the token stream.
	 */
	private void insertWords(IToken token, String type) {
		Matcher matcher = WORD_PATTERN.matcher(token.getText());
		while (matcher.find()) {
			String text = matcher.group().toLowerCase();
			if (!isStopWord(text) && !isTooLong(text)) {
				text = stem(text);
				tokenQueue.addLast(new TokenDescriptor(text, matcher.start() + token.getOffset(), type));
			}
		}
	}

	/**
	 * Inserts the identifier into the token stream. The identifier as well as all
	 * its compound parts are inserted.
	 */
	private void insertIdentifier(IToken token) {
		String identifier = token.getText();
		// The stop word and length check covers the whole identifier; its parts are checked
		// against stop words only.
		if (isStopWord(identifier) || isTooLong(identifier)) {
			return;
		}
		tokenQueue.addLast(new TokenDescriptor(identifier.toLowerCase(), token.getOffset(), IDENTIFIER_TOKEN_TYPE));
		// The part offsets assume the parts are contiguous and in order. The offset also advances
		// past skipped stop-word parts, so later parts keep their positions.
		int offset = token.getOffset();
		for (String compound : CompoundBreaker.breakCompound(identifier)) {
			if (!isStopWord(compound)) {
				tokenQueue.addLast(new TokenDescriptor(stem(compound.toLowerCase()), offset, IDENTIFIER_TOKEN_TYPE));
			}
			offset += compound.length();
		}
	}

	private static boolean isTooLong(String word) {
		return word.length() > MAXIMAL_WORD_LENGTH;
	}

	public static String stem(String text) {
		return EStemmer.ENGLISH.stem(text);
	}

	public static boolean isStopWord(String word) {
		// Anything of two characters or fewer counts as a stop word, which also drops short
		// identifier parts.
		if (word.length() <= 2) {
			return true;
		}
		if (ADDITIONAL_STOPWORDS_LOWERCASE.contains(word.toLowerCase())) {
			return true;
		}
		for (EStopWords stopWords : EStopWords.values()) {
			if (stopWords.isStopWord(word)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void reset() {
		reset(input);
	}

	@Override
	public void reset(Reader input) {
		this.input = input;
		this.scanner = ScannerFactory.newLenientScanner(language, input, null);
	}

	/**
	 * Contains information about a token to insert into the stream.
	 */
	private static class TokenDescriptor {

		/** The text of the token. */
		public final String text;

		/** The start offset of the token in the input. */
		public final int start;

		/** The type of the token. */
		public final String type;

		/** Constructor */
		public TokenDescriptor(String text, int start, String type) {
			this.text = text;
			this.start = start;
			this.type = type;
		}
	}
}
