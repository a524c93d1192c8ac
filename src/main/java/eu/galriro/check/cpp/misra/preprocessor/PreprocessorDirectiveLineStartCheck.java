package eu.galriro.check.cpp.misra.preprocessor;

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
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Rules:
 * <ul>
 * <li>20-13 (Required) - Every single line starting with # has to be a valid preprocessing directive.
 * </ul>
 */
@ACheck(name = "Every line starting with '#' has to be valid preprocessing directive.", description = "Every line starting with '#' has to be valid preprocessing directive.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "20.13", ruleset = ERuleset.MISRA)
public class PreprocessorDirectiveLineStartCheck extends TokenFilterCheckBase {

    /** Collection of all valid preprocessor directive commands */
    private static final Set<String> VALID_PREPROCESSOR_DIRECTIVES = CollectionUtils.asHashSet(
            "#include", "#define", "#undef", "#if", "#ifdef", "#ifndef", "#endif", "#error", "#else", "#elif",
            "#pragma");

    /** Token types checked by this class */
    private static final EnumSet<ETokenType> PREPROCESSOR_TOKEN_TYPES = EnumSet.of(ETokenType.PREPROCESSOR_DIRECTIVE, ETokenType.PREPROCESSOR_INCLUDE);

    /** Saves the line number of the last token */
    private int line = -1;

    /** {@inheritDoc} */
    @Override
    protected String getFindingMessage(IToken token) {
        return "Line starting with '#' has to be valid preprocessing directive";
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isValidToken(IToken token) {
        // only check the first token on each line
        if (token.getLineNumber() <= this.line) {
            // Tokens at or below the recorded line are accepted without inspection.
            return true;
        }
        this.line++;

        // Tokens that are not preprocessor tokens always pass. A preprocessor token fails when its
        // command is not listed, so "#warning" and "#line" are reported.
        return !PREPROCESSOR_TOKEN_TYPES.contains(token.getType())
                || VALID_PREPROCESSOR_DIRECTIVES.contains(PreprocessorDirectiveUtils.getDirectiveCommand(token));
    }
}
