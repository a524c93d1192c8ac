package eu.galriro.check.framework.scanner;

import java.io.IOException;

/**
 * A scanner that reports no errors: text it does not recognise becomes tokens of the class
 * {@link ETokenType.ETokenClass#ERROR}.
 */
public interface ILenientScanner {

	/** Returns the next token, a token of type {@link ETokenType#EOF} at the end of the input. */
	IToken getNextToken() throws IOException;
}
