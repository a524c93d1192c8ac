package eu.galriro.check.framework.scanner;

import java.io.IOException;

/**
 * A scanner that splits a text into tokens one at a time.
 */
public interface IScanner {

	/**
	 * Returns the next token, a token of type {@link ETokenType#EOF} at the end of the input.
	 * 
	 * @throws ScannerException
	 *             for text that no rule of the language recognises; scanning can go on after it.
	 */
	IToken getNextToken() throws IOException, ScannerException;
}
