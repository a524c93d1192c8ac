/*
 * Collects include directives in two ways and checks that each header name is wrapped in `<...>`
 * or `"..."`. Tokens already typed PREPROCESSOR_INCLUDE are used as they are.
 * PREPROCESSOR_DIRECTIVE tokens starting with `#include` are rebuilt as new include tokens, with
 * words replaced by values taken from `#define` directives. The `tokens` field is the shared
 * state, and `execute` must fill it before any token lookup runs.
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
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Rules:
 * <ul>
 * <li>20-3 (Required) - Included header names should be delimited by &lt;...&gt; or "...".
 * </ul>
 */
@ACheck(name = "Included header names should be delimited by <...> or \"...\".", description = "Included header names should be delimited by `<...>` or `...`.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "20.3", ruleset = ERuleset.MISRA)
public class IncludeFilenameDelimiterCheck extends CheckImplementationBase {

    /** The tokens of the checked file */
    private List<IToken> tokens;

    @Override
    public void execute() throws CheckException {
        // The field has to be assigned first, because `getTokensByType` and `mapIndexToToken` read
        // it.
        tokens = this.context.getTokens();

        List<IToken> preprocessedIncludeTokens = getPreprocessedIncludeTokens();

        for (IToken token : preprocessedIncludeTokens) {
            // Splits once at the first character that is neither `#` nor whitespace and is
            // followed by whitespace. Both characters are consumed. For example, `#include <a.h>`
            // splits at `e ` into `#includ` and `<a.h>`. Text with no such spot, such as
            // `#include<a.h>`, yields one part and is skipped.
            String[] parts = token.getText().split("[^#\\s]\\s", 2);
            if (parts.length < 2) {
                continue;
            }

            String includeFileName = parts[1].trim();
            // `matches` needs the whole trimmed name to fit. `<a.h>` and `"a.h"` pass, while a
            // bare word such as `HDR` is reported.
            if (!includeFileName.matches("<[^>]*>") && !includeFileName.matches("\"[^\"]*\"")) {
                createFinding("Included header names should be delimited by `<...>` or `\"...\"`",
                        token.getLineNumber() + 1);
            }
        }
    }

    private List<IToken> getPreprocessedIncludeTokens() {
        List<IToken> includeTokens = getTokensByType(ETokenType.PREPROCESSOR_INCLUDE);

        List<IToken> directiveTokens = getTokensByType(ETokenType.PREPROCESSOR_DIRECTIVE);
        includeTokens.addAll(findAndPreprocessIncludeTokens(directiveTokens));

        return includeTokens;
    }

    /**
     * `findAll` yields positions in the token list, which are mapped back to tokens in the order
     * it returns them.
     */
    private List<IToken> getTokensByType(ETokenType type) {
        return TokenStreamUtils.findAll(this.tokens, EnumSet.of(type)).stream().map(this::mapIndexToToken)
                .collect(Collectors.toList());
    }

    private IToken mapIndexToToken(int index) {
        return this.tokens.get(index);
    }

    /**
     * All defines are gathered before any include is rebuilt, so a macro defined after an include
     * still replaces words in it. A name defined twice keeps the later value.
     */
    private static List<IToken> findAndPreprocessIncludeTokens(List<IToken> directiveTokens) {
        List<IToken> defineTokens = filterTokensByBeginning(directiveTokens, "#define");
        Map<String, String> macroMapping = processDefineTokens(defineTokens);

        List<IToken> includeTokens = filterTokensByBeginning(directiveTokens, "#include");
        return applyMacros(includeTokens, macroMapping);
    }

    /**
     * Whitespace is removed before the prefix test, so `#  include x` also counts as an include.
     */
    private static List<IToken> filterTokensByBeginning(List<IToken> directiveTokens, String prefix) {
        return directiveTokens.stream().filter(token -> token.getText().replaceAll("\\s", "").startsWith(prefix))
                .collect(Collectors.toList());
    }

    /**
     * Splits on single spaces into at most three parts, so `#define HDR <a.h>` maps `HDR` to
     * `<a.h>`. A define with only a name, such as `#define X`, has fewer than three parts and is
     * ignored.
     */
    private static Map<String, String> processDefineTokens(List<IToken> defineTokens) {
        Hashtable<String, String> macroMapping = new Hashtable<String, String>();

        for (IToken token : defineTokens) {
            String[] parts = token.getText().split(" ", 3);
            if (parts.length == 3) {
                macroMapping.put(parts[1], parts[2].trim());
            }
        }

        return macroMapping;
    }

    private static List<IToken> applyMacros(List<IToken> includeTokens, Map<String, String> macroMapping) {
        List<IToken> processedIncludeTokens = new ArrayList<>();

        for (IToken token : includeTokens) {
            String[] wordsInToken = token.getText().split(" ");
            // Index of the first word after the "include" keyword, which may stand apart from '#'.
            int firstNameWord = 1;
            // Finds the first word after the one ending in `include`. With `#include A`, this is
            // word 1. With `# include A`, the words are `#`, `include`, `A`, and the loop stops at
            // 2. If no word ends in `include`, no name words remain.
            while (firstNameWord < wordsInToken.length && !wordsInToken[firstNameWord - 1].endsWith("include")) {
                firstNameWord++;
            }
            // More than one word after the keyword counts as concatenation. Repeated spaces
            // produce empty words, and these also count toward this total.
            boolean getsConcatenated = wordsInToken.length > firstNameWord + 1;
            String processedFileName = "";

            for (int i = firstNameWord; i < wordsInToken.length; i++) {
                String replacement = macroMapping.getOrDefault(wordsInToken[i], wordsInToken[i]);
                processedFileName += removeDoubleQuotesIfNecessary(replacement, getsConcatenated);
            }

            // An empty result, as when no word ends in `include`, adds no token. A rebuilt token
            // keeps the original offset, line and origin and is typed PREPROCESSOR_INCLUDE, so it
            // runs through the same check in `execute`.
            if (!processedFileName.isEmpty()) {
                processedIncludeTokens.add(
                        token.newToken(ETokenType.PREPROCESSOR_INCLUDE, token.getOffset(), token.getLineNumber(),
                                "#include " + processedFileName, token.getOriginId()));
            }
        }
        return processedIncludeTokens;
    }

    /**
     * Removes one surrounding pair of double quotes, and only when words are being joined. A
     * single-word name like `"a.h"` keeps its quotes and passes the delimiter test.
     */
    private static String removeDoubleQuotesIfNecessary(String replacement, boolean getsConcatenated) {
        if (getsConcatenated && replacement.startsWith("\"") && replacement.endsWith("\"")) {
            return replacement.substring(1, replacement.length() - 1);
        }
        return replacement;
    }
}
