package eu.galriro.check.cpp.misra.literals;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

/**
 * This check finds octal constants which are not equal to '0'. <br>
 * Rule 7.1 (Reporting, Required)
 * <p>
 * The use of octal constants is a source of confusion. A numeric constant which starts with '0' (not followed by 'x' or
 * 'X') is interpreted as an octal value.
 * 
 */
@ACheck(name = "Octal constant usage", description = "Usage of octal constants is not allowed, because it may be misinterpreted as decimal "
        + "constant. Use decimal or hexadecimal format to avoid confusion.", groupName = "Readability", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "7.1", ruleset = ERuleset.MISRA)
public class OctalContstantCheck extends TokenFilterCheckBase {

    /**
     * Matches every string starting with an octal constant.<br>
     * The constant starts with one or more '0', followed by a non-zero digit.
     */
    private static final Pattern NON_ZERO_OCTAL_PATTERN = Pattern.compile("^0+[1-9]");

    @Override
    protected String getFindingMessage(IToken token) {
        String text = token.getText();
        // Drops only the first character, so "017" yields the message that it may be misread as
        // "17".
        return "Usage of octal constant `" + text + "` is not allowed, because it may be misinterpreted as `" 
                + text.substring(1) + "`.";
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isValidToken(IToken token) {

        // Only integer literals are tested. The pattern is anchored at the start and needs a
        // non-zero digit after the zeros, so "0" and "00" pass, "0x1F" passes because 'x' follows,
        // and "017" fails.
        return token.getType() != ETokenType.INTEGER_LITERAL
                || !NON_ZERO_OCTAL_PATTERN.matcher(token.getText()).find();
    }

}
