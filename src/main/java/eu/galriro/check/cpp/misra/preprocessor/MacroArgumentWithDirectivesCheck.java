/*
 * Reports calls of function-like macros whose arguments contain a token scanned as a preprocessor
 * directive. It first builds a set of macro names from META entities whose subtype begins with
 * `#define` and matches MACRO_FUNCTION. It then checks every STATEMENT entity whose name is in
 * that set for a PREPROCESSOR_DIRECTIVE token. The set must be complete before the statement walk,
 * because that walk only reads it.
 */
package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Rules:
 * <ul>
 * <li>20-6 (Required) - Macro arguments shall not contain tokens that look like preprocessor directives.
 * </ul>
 */
@ACheck(name = "Macro arguments looking like preprocessor directives", description = "Macro arguments should not contain tokens that look like a preprocessor directives.", groupName = "Readability", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "20.6", ruleset = ERuleset.MISRA)
public class MacroArgumentWithDirectivesCheck extends CheckImplementationBase {

    /**
     * Matches macro functions like
     *
     * {@snippet :
     *     #define MACRO_FUNC(x) print(x)
     *     ^ MACRO ^ IDENT ^ (...) ^IDENT^
     * }
     */
    private static final TokenPattern MACRO_FUNCTION = new TokenPattern()
            .beginningOfStream()
            .sequence(ETokenType.IDENTIFIER)
            .sequence(ETokenType.IDENTIFIER)
            .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false)
            .skipTo(ETokenType.IDENTIFIER);

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {

        // Names come from the whole file, so a statement matches a macro defined anywhere in it,
        // including after the call. Duplicate definitions collapse into one entry.
        Set<String> macroIdentifiers = getMacroFunctionIdentifiers();
        // The `//` prefix selects STATEMENT entities at any depth, not only top-level ones.
        List<ShallowEntity> statements = select(context.getUnfilteredRootEntity(), "//STATEMENT");
        for (ShallowEntity statement : statements) {
            if (!macroIdentifiers.contains(statement.getName())) {
                continue;
            }

            // This returns -1 when no directive token is present. Only the first such token is
            // named, and each statement gets at most one finding, spanning its start and end
            // lines.
            int foundIndex = TokenStreamUtils.firstTokenOfType(statement.includedTokens(),
                    ETokenType.PREPROCESSOR_DIRECTIVE);

            if (foundIndex != -1) {
                createFinding("Token `" + statement.includedTokens().get(foundIndex).getText()
                        + "` in macro argument looks like preprocessor directive",
                        statement.getStartLine(), statement.getEndLine());
            }
        }
    }

    private Set<String> getMacroFunctionIdentifiers() throws CheckException {
        // The same any-depth selection is used here, so macros defined in nested META entities are
        // also collected.
        List<ShallowEntity> meta = select(context.getUnfilteredRootEntity(), "//META");
        return meta.stream()
                .filter(this::isMacroDefinition)
                .map(this::getMacroIdentifier)
                .collect(Collectors.toSet());
    }

    /**
     * @return true if subType has the following pattern: `#define MACRO(...) ...`
     */
    private boolean isMacroDefinition(ShallowEntity entity) {
        // Dropping the leading `#` turns `#define F(x) g(x)` into `define F(x) g(x)`. The
        // pattern's two leading IDENTIFIERs are then `define` and `F`, followed by a parenthesised
        // group and a later identifier. The start-of-stream anchor keeps the match at the front
        // even though `matchesAnywhere` is used.
        String subType = entity.getSubtype();
        return subType.startsWith("#define")
                && MACRO_FUNCTION.matchesAnywhere(ScannerUtils.getTokens(subType.substring(1), ELanguage.CPP));
    }

    /**
     * @return the identifier of a macro function beginning like this `#define MACRO(...`
     */
    private String getMacroIdentifier(ShallowEntity entity) {
        // Token 1 of the rescanned text is the macro name, `F` in `define F(x)`. This relies on
        // the filter in `getMacroFunctionIdentifiers` running before the map step.
        return ScannerUtils.getTokens(entity.getSubtype().substring(1), ELanguage.CPP).get(1).getText();
    }
}
