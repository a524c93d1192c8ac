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

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Rules:
 * <ul>
 * <li>20-14 (Required) - All #else, #elif and #endif preprocessor directives shall reside in the same file as the
 * #if or #ifdef directive to which they are related.
 * </ul>
 */
@ACheck(name = PreprocessorDirectiveEndCheck.DESCRIPTION, description = PreprocessorDirectiveEndCheck.DESCRIPTION, groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "20.14", ruleset = ERuleset.MISRA)
public class PreprocessorDirectiveEndCheck extends CheckImplementationBase {

    /** Check description */
    public static final String DESCRIPTION = "Every `#else`, `#elif` and `#endif` has to be in the same file with related `#if`, `#ifdef`, `#ifndef`";

    /**
     * Enum to help differentiate between different directive types
     * 
     * <ul>
     * <li>OPENING #if, #ifdef, #ifndef</li>
     * <li>BRANCHING #else, #elif </li>
     * <li>CLOSING #endif</li>
     * <li>OTHER #define, #include, ...</li>
     * </ul>
     */
    private enum EDirectiveType {
        /**
         * Keywords are compared as whole commands, so "#if" does not match "#ifdef". The keyword
         * sets must stay disjoint for the lookup to be unambiguous.
         */
        OPENING("#if", "#ifdef", "#ifndef"),
        BRANCHING("#else", "#elif"),
        CLOSING("#endif"),
        /**
         * OTHER has an empty keyword set, so it is reached only through the fallback in
         * getDirectiveType.
         */
        OTHER;

        private final Set<String> keywords;

        /** Set keywords with which the directive types can be identified */
        EDirectiveType(String... keywords) {
            this.keywords = CollectionUtils.asHashSet(keywords);
        }

        /**
         * Returns for a keyword the corresponding #EDirectiveType. Only the keywords specified above are used.
         * 
         * @param keyword the name of the command
         * @return the corresponding DirectiveType to a keyword
         */
        static EDirectiveType getDirectiveType(String keyword) {
            for (EDirectiveType type : EDirectiveType.values()) {
                if (type.keywords.contains(keyword)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    /** Directive types after which a BRANCHING directive is valid */
    private static final EnumSet<EDirectiveType> OPENING_BRANCHING = EnumSet.of(EDirectiveType.OPENING, EDirectiveType.BRANCHING);

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {
        checkDirectives(getDirectiveTokens());
    }

    /**
     * Returns all preprocessor directive tokens.
     *
     * @return a list of all tokens of type PREPROCESSOR_DIRECTIVE
     * @throws CheckException if the tokens cannot be obtained
     */
    private List<IToken> getDirectiveTokens() throws CheckException {
        return context.getTokens().stream()
                .filter(token -> token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE)
                .collect(Collectors.toList());
    }

    /**
     * Checks every given token for a dangling directive and creates a finding for it.
     * 
     * @param directives the list of tokens that shall be checked
     * @throws CheckException if creating a finding fails
     */
    private void checkDirectives(List<IToken> directives) throws CheckException {
        // Maps all tokens to their directive type
        PairList<IToken, EDirectiveType> directivesAndTypes = directives.stream()
                .map(token -> Pair.createPair(token,
                        EDirectiveType.getDirectiveType(PreprocessorDirectiveUtils.getDirectiveCommand(token))))
                .collect(PairList.toPairList());

        // Acts as a stack which simulates tracking open and close directives
        Stack<Pair<IToken, EDirectiveType>> stack = new Stack<Pair<IToken, EDirectiveType>>();

        // Handle every dangling directive tracked by the stack according to its type
        for (Pair<IToken, EDirectiveType> directiveAndType : directivesAndTypes) {
            // Directives must be handled in source order, because the stack pairs each closing
            // directive with the nearest open one.
            handleDanglingDirectives(directiveAndType, stack);
        }

        // Whatever remains on the stack after the last directive has no matching "#endif" or no
        // matching opening directive.
        handleUnclosedDirectives(stack);
    }

    /**
     * Handles dangling directives with respect to their type. If there is a dangling directive, that creates a new
     * finding.
     * 
     * @param directiveAndType the directive token that shall be handled together with its type
     * @param stack the stack which tracks all open and close directives from which one dangles
     * @throws CheckException if creating a finding fails
     */
    private void handleDanglingDirectives(Pair<IToken, EDirectiveType> directiveAndType, Stack<Pair<IToken, EDirectiveType>> stack) throws CheckException {
        EDirectiveType type = directiveAndType.getSecond();
        switch (type) {
            case CLOSING: {
                // If there is a dangling #endif it has to be handled
                // Every unfinished BRANCHING directive (#else or #elif) might happen beause of a removed #if, #ifdef or
                // #ifndef. If that is the case it has to be removed, because it is handled by the dangling #endif.
                while (!stack.isEmpty() && stack.peek().getSecond() != EDirectiveType.OPENING) {
                    // Branches belong to the innermost opening. For "#if A / #else / #endif" the
                    // "#else" is popped here and the "#if" just below.
                    stack.pop();
                }
                // if stack is empty that means there is not a corresponding #if, #ifdef or #ifndef found, else the
                // opening and closing directive has been handled correctly
                if (stack.empty()) {
                    // The stack holds no opening directive, so this "#endif" has no "#if",
                    // "#ifdef" or "#ifndef".
                    createFinding(directiveAndType.getFirst());
                } else {
                    // Pops the matching opening, or the null-token placeholder pushed for an
                    // orphan branch, so no further finding arises for it.
                    stack.pop();
                }
                break;
            }
            case BRANCHING: {
                // If there is a dangling #else or #elif, it is a missing opening directive (#if, #ifdef or #ifndef) or
                // another unclosed BRANCHING directive (#else or #elif). It could also be, that another corresponding
                // opening directive has been removed, that is one of the two reasons why an unfinished BRANCHING
                // directive has to be handled in the CLOSING case and there has to be a finding created.
                if (stack.isEmpty() || !OPENING_BRANCHING.contains(stack.peek().getSecond())) {
                    // new "placeholder" OPENING directive to later be able to distinguish between missing #endif or missing corresponding opening directive
                    stack.push(Pair.createPair(null, EDirectiveType.OPENING));
                    // create finding for missing opening directive
                    createFinding(directiveAndType.getFirst());
                }
            }
            // BRANCHING falls through to here on purpose, so every "#else" and "#elif" is pushed
            // as well. A later "#endif" pops it together with its opening or placeholder.
            case OPENING: {
                stack.push(directiveAndType);
                break;
            }
            // case OTHER does not have to be handled.
            default:
                break;
        }
    }

    /**
     * Handles tokens which are still in the stack and creates a finding.
     * 
     * @param stack the tracking stack keeping track of all unhandled directives
     * @throws CheckException if creating a finding fails
     */
    private void handleUnclosedDirectives(Stack<Pair<IToken, EDirectiveType>> stack) throws CheckException {
        // All the tokens which are still in the stack are tokens which have no closing directive tracked by the stack or
        // no matching opening directive tracked by the stack. This case is handled in the CLOSING case.
        while (!stack.isEmpty()) {
            // A placeholder is always pushed right before its branch, so it lies directly below
            // that branch.
            Pair<IToken, EDirectiveType> entry = stack.pop();
            // A directive directly above a placeholder already got its finding when the placeholder was pushed.
            if (stack.isEmpty() || stack.peek().getFirst() != null) {
                createFinding(entry.getFirst());
            } else {
                stack.pop();
            }
        }
    }

    /**
     * Creates a new finding for a directive token, which dangles.
     * 
     * @param token the token in which the dangling directive was found
     * @throws CheckException if creating a finding fails
     */
    private void createFinding(IToken token) throws CheckException {
        // The type is derived again from the token text; OTHER tokens get no finding.
        EDirectiveType type = EDirectiveType.getDirectiveType(PreprocessorDirectiveUtils.getDirectiveCommand(token));
        switch (type) {
            case CLOSING:
                createFinding("There is no `#if`, `#ifdef` or `#ifndef` found for `" + token.getText() + "`", token);
                break;
            case OPENING:
                createFinding("There is no `#endif` found for `" + token.getText() + "`", token);
                break;
            case BRANCHING:
                // Same message as for CLOSING: an orphan branch also lacks an opening directive.
                createFinding("There is no `#if`, `#ifdef` or `#ifndef` found for `" + token.getText() + "`", token);
                break;
            // case OTHER does not have to be handled.
            default:
                break;
        }
    }
}
