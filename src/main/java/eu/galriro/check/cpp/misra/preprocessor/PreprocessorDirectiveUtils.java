package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Contains utility methods for handling preprocessor directives.
 */
public class PreprocessorDirectiveUtils {

    /**
     * Returns the command of a preprocessor directive token.
     * 
     * @param token a token containing the command (e.g. #if)
     * @return the name of the preprocessor directive command
     */
    public static String getDirectiveCommand(IToken token) {
        // Any whitespace separates, so "#ifdef FOO" yields "#ifdef", and "#if\tX" yields
        // "#if".
        return token.getText().trim().split("\\s+")[0];
    }
}
