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

import java.util.EnumSet;

/**
 * This check finds all literals containing lowercase suffixes.<br>
 * Rule 7.3 (Reporting, Required)
 * <p>
 * The lowercase suffix 'l' may be mistaken for the number '1', which makes reading the code difficult. Thus, it should
 * be used only in the uppercase form 'L'.
 * 
 */
@ACheck(name = "Lowercase literal suffix", description = "Usage of lowercase `L` in literal suffixes is not allowed. Because lowercase `L` could be mistaken for `1`, `L` should be used to provide clarification.", groupName = "Readability", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "7.3", ruleset = ERuleset.MISRA)
public class LowercaseLiteralSuffixCheck extends TokenFilterCheckBase {

    /** Token types which are checked */
    private static final EnumSet<ETokenType> CHECKED_TOKENTYPES = EnumSet.of(ETokenType.INTEGER_LITERAL,
            ETokenType.FLOATING_POINT_LITERAL);

    /** Check description */
    public static final String DESCRIPTION = "Usage of lowercase `L` in literal suffixes is not allowed";

    @Override
    protected String getFindingMessage(IToken token) {
        return DESCRIPTION;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isValidToken(IToken token) {

        // Tokens other than integer and floating-point literals always pass, so only numeric
        // literals can produce a finding.
        if (!CHECKED_TOKENTYPES.contains(token.getType())) {
            return true;
        }

        // Any lowercase 'l' anywhere in the literal text fails, so "10ul", "10lu" and "1.5l" are
        // all reported, while "10UL" passes.
        return !token.getText().contains("l");
    }
}
