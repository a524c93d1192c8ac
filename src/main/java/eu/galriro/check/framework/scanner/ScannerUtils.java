package eu.galriro.check.framework.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for scanning texts into tokens.
 */
public class ScannerUtils {

	/** Returns the tokens of the given text, without the end token and without error reports. */
	public static List<IToken> getTokens(String text, ELanguage language) {
		return getTokens(text, language, null);
	}

	/**
	 * Returns the tokens of the given text with the given origin id, without the end token. Text
	 * the language does not recognise is left out.
	 */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		List<IToken> tokens = new ArrayList<>();
		try {
			readTokens(ScannerFactory.newScanner(language, text, originId), tokens, new ArrayList<>());
		} catch (IOException e) {
			throw new AssertionError("Scanning a string does not read from a stream", e);
		}
		return tokens;
	}

	/**
	 * Reads all tokens of the scanner into the given list, up to but without the end token; the
	 * exceptions for unrecognised text go into the given exception list.
	 */
	public static void readTokens(IScanner scanner, List<IToken> tokens, List<ScannerException> exceptions)
			throws IOException {
		while (true) {
			try {
				IToken token = scanner.getNextToken();
				if (token.getType() == ETokenType.EOF) {
					return;
				}
				tokens.add(token);
			} catch (ScannerException e) {
				exceptions.add(e);
			}
		}
	}
}
