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
 * A token stream for source code analysis.
 * 
 */
final class SourceCodeTokenStream extends Tokenizer {

	/** Words longer than this will not be added to the token stream. */
	private static final int MAXIMAL_WORD_LENGTH = 500;

	/** Type name (suffix) for identifier tokens. */
	private static final String IDENTIFIER_TOKEN_TYPE = "identifier";

	/** Regular expression to split words and numbers. */
	private static final Pattern WORD_PATTERN = Pattern.compile("\\p{Alpha}\\p{Alnum}+");

	/**
	 * Additional stop words (lowercase) that are not covered by EStopWords.
	 */
	private static final Set<String> ADDITIONAL_STOPWORDS_LOWERCASE = new HashSet<>(Arrays.asList("get", "set"));

	/** The source code language. */
	private final ELanguage language;

	/** Scanner for the input. Is set when the stream is reset. */
	private ILenientScanner scanner;

	/** Attribute for accessing the current token text. */
	private final CharTermAttribute termText = addAttribute(CharTermAttribute.class);

	/** Offset of the current token. */
	private final OffsetAttribute offsetAttribute = addAttribute(OffsetAttribute.class);

	/** Type of the current token. */
	private final TypeAttribute typeAttribute = addAttribute(TypeAttribute.class);

	/** Queue of tokens to be returned. */
	private final Deque<TokenDescriptor> tokenQueue = new LinkedList<>();

	/** Public constructor */
	public SourceCodeTokenStream(ELanguage language, Reader reader) {
		super(reader);
		this.language = language;
		// Creates the scanner at once, so the stream can be read without a separate reset() call.
		reset(reader);
	}

	/** {@inheritDoc} */
	@Override
	public boolean incrementToken() throws IOException {
		clearAttributes();
		// A scanner token can yield no terms (stop words, ignored types), so scanning continues
		// until something is queued or the input ends.
		while (tokenQueue.isEmpty()) {
			IToken token = scanner.getNextToken();
			if (token == null || token.getType() == ETokenType.EOF) {
				return false;
			}
			processToken(token);
		}

		TokenDescriptor next = tokenQueue.poll();

		termText.setEmpty().append(next.text);
		// The end offset uses the emitted text's length, so for a stemmed term it can be shorter
		// than the source word.
		offsetAttribute.setOffset(correctOffset(next.start), correctOffset(next.start + next.text.length()));
		typeAttribute.setType(next.type);

		return true;
	}

	/** Processes a single token (containing one or more words). */
	private void processToken(IToken token) {
		ETokenType tokenType = token.getType();
		if (tokenType.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
			insertWords(token, "comment");
		} else if (tokenType == ETokenType.STRING_LITERAL) {
			insertWords(token, "string");
		} else if (tokenType == ETokenType.IDENTIFIER) {
			insertIdentifier(token);
		} else if (tokenType == ETokenType.WORD) {
			if (isStopWord(token.getText()) || isTooLong(token.getText())) {
				return;
			}
			// Plain words are indexed only in stemmed form.
			tokenQueue.push(new TokenDescriptor(stem(token.getText().toLowerCase()), token.getOffset(), "word"));
		}
		// other token types are explicitly ignored
	}

	/** Adds tokens for all words in the given token. */
	private void insertWords(IToken token, String type) {
		// WORD_PATTERN needs a letter followed by at least one letter or digit. For "x1 a" only
		// "x1" matches, and isStopWord then drops it for having two characters.
		Matcher matcher = WORD_PATTERN.matcher(token.getText());
		while (matcher.find()) {
			String text = matcher.group().toLowerCase();
			if (isStopWord(text) || isTooLong(text)) {
				continue;
			}
			int start = matcher.start() + token.getOffset();
			// add() appends at the tail and poll() takes from the head. So the raw form is
			// returned before the stemmed one, and words in the order they occur in the token.
			tokenQueue.add(new TokenDescriptor(text, start, type));
			text = stem(text);
			tokenQueue.add(new TokenDescriptor(text, start, type));
		}
	}

	/** Adds all identifier tokens for the given token. */
	private void insertIdentifier(IToken token) {
		String identifier = token.getText();
		if (isStopWord(identifier) || isTooLong(identifier)) {
			return;
		}
		// The whole identifier is kept unstemmed, next to its stemmed compound parts.
		tokenQueue.add(new TokenDescriptor(identifier.toLowerCase(), token.getOffset(), IDENTIFIER_TOKEN_TYPE));
		int offset = token.getOffset();
		for (String compound : CompoundBreaker.breakCompound(identifier)) {
			if (!isStopWord(compound)) {
				tokenQueue.add(new TokenDescriptor(stem(compound.toLowerCase()), offset, IDENTIFIER_TOKEN_TYPE));
			}
			// Offsets advance by each part's length, including skipped stop-word parts. Parts of
			// lengths 3, 4 and 4 at offset 100 start at 100, 103 and 107.
			offset += compound.length();
		}
	}

	/**
	 * Returns true if the given word is longer than the allowed limit.
	 */
	private static boolean isTooLong(String word) {
		// A word of exactly 500 characters is still kept.
		return word.length() > MAXIMAL_WORD_LENGTH;
	}

	/**
	 * Stems a given English word.
	 */
	public static String stem(String text) {
		return EStemmer.ENGLISH.stem(text);
	}

	/**
	 * Returns true if the given word is considered a stop word.
	 */
	public static boolean isStopWord(String word) {
		// Any word of at most two characters counts as a stop word.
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

	/** {@inheritDoc} */
	@Override
	public void reset() {
		reset(input);
	}

	/** Sets the given reader as input and creates a new scanner for it. */
	public void reset(Reader input) {
		this.input = input;
		// Each reset builds a new scanner on the given reader, so the stream can be reused for
		// another input.
		scanner = ScannerFactory.newLenientScanner(language, input, null);
	}

	/** Descriptor for a single token to be returned. */
	private static class TokenDescriptor {

		/** The token text. */
		public final String text;

		/** The character offset of the token. */
		public final int start;

		/** Type of the token (suffix). */
		public final String type;

		/** Constructor. */
		public TokenDescriptor(String text, int start, String type) {
			this.text = text;
			this.start = start;
			this.type = type;
		}

	}

}
