package eu.galriro.check.framework.scanner;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Creates the scanners of the languages.
 */
public class ScannerFactory {

	/** Creates a scanner for the given text that reports unrecognised text as exceptions. */
	public static IScanner newScanner(ELanguage language, String text, String originId) {
		Scanner scanner = new Scanner(language, text, originId);
		return () -> {
			IToken token = scanner.getNextToken();
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.ERROR) {
				throw new ScannerException("Unrecognised text '" + token.getText() + "' in "
						+ language.getReadableName(), token.getLineNumber());
			}
			return token;
		};
	}

	/** Creates a scanner that reports no errors for the text read from the given reader. */
	public static ILenientScanner newLenientScanner(ELanguage language, Reader reader, String originId) {
		// The reader is read at the first token, so that a token stream may create a new scanner
		// for its reader before it is read.
		Scanner[] scanner = new Scanner[1];
		return () -> {
			if (scanner[0] == null) {
				scanner[0] = new Scanner(language, readAll(reader), originId);
			}
			return scanner[0].getNextToken();
		};
	}

	/** Reads all text of the reader. */
	private static String readAll(Reader reader) {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8192];
		try {
			int read;
			while ((read = reader.read(buffer)) >= 0) {
				builder.append(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return builder.toString();
	}
}
