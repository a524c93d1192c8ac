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
        // Only the space character separates, so "#ifdef FOO" yields "#ifdef", but "#if\tX" is
        // returned whole.
        return token.getText().trim().split(" ")[0];
    }
}
