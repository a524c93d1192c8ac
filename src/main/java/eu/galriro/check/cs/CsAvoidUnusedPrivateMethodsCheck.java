/*
 * Adapts the shared C-like unused-private-method analysis to C#. The constructor binds the base
 * class to the C# feature parser. The overrides feed it four C#-specific inputs: the base-call
 * argument tokens of constructors as extra call sites, a selector that leaves out partial types,
 * extra call arities for calls whose first argument contains `this`, and bare method references
 * without a call parenthesis.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateMethodsCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** Check that finds unused private methods in C# code. */
@ACheck(name = "Avoid unused private methods (C#)", description = "This rule is reported when a private method exists but is never called by any code path.", groupName = "Unused code", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CsAvoidUnusedPrivateMethodsCheck extends CLikeAvoidUnusedPrivateMethodsCheckBase {

	/** Constructor. */
	public CsAvoidUnusedPrivateMethodsCheck() {
		// Every parsing helper the base class uses comes from the parser passed here, so it must
		// stay the C# one.
		super(LanguageFeatureParser.CS);
	}

	// Matches a valid C# identifier (captured as group 0) followed by any token except `(`. For
	// example, `handler += OnClick;` yields a match on `OnClick`, while `OnClick(e)` does not.
	private static final TokenPattern REFERENCE_PATTERN = new TokenPattern()
			.sequence(CsShallowParser.VALID_IDENTIFIERS).group(0)
			.sequence(EnumSet.complementOf(EnumSet.of(ETokenType.LPAREN)));

	/** {@inheritDoc} */
	@Override
	protected List<List<IToken>> retrieveAdditionalTokensForMethodUseAnalysis() throws CheckException {
		// Searches the unfiltered root, so constructors are found across the whole tree. The
		// base-call parameter tokens of each constructor are returned as extra token lists, so a
		// private method used only inside such a base-call argument still counts as used.
		return CollectionUtils.map(select(context.getUnfilteredRootEntity(), "//METHOD[subtype('constructor')]"),
				LanguageFeatureParser.CS::getBaseCallParameterTokens);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<String> getTypeSelectorPredicate() {
		// Only types without the `partial` modifier are analysed.
		return Optional.of("not(modifiers('partial'))");
	}

	/** {@inheritDoc} */
	@Override
	protected Set<Integer> getMethodCallArities(List<List<IToken>> parameterTokens) {
		// Starts from the arities the base class derives and only ever adds to that set.
		Set<Integer> callArities = super.getMethodCallArities(parameterTokens);

		// in C# extension methods are allowed, so we also consume methods with
		// n-1 arguments from calls containing this as an argument.
		int parameterCount = parameterTokens.size();
		// Example: for a call with the parameter list `(this, a, b)`, the first parameter contains
		// THIS and the count is 3, so arity 2 is added next to 3. An empty parameter list is
		// skipped, which keeps `get(0)` in range.
		if (parameterCount > 0 && TokenStreamUtils.containsAll(parameterTokens.get(0), ETokenType.THIS)) {
			callArities.add(parameterCount - 1);
		}

		return callArities;
	}

	/** {@inheritDoc} */
	@Override
	protected void retrieveMethodReferences(List<IToken> tokens, SetMap<String, Integer> calledMethods) {
		// Each match records one reference in `calledMethods`, keyed by the bare identifier, so
		// `Foo;` and `Foo,` both register `Foo`.
		for (TokenPatternMatch match : REFERENCE_PATTERN.findAll(tokens)) {
			// -1 marks a reference without known arity
			calledMethods.add(match.groupString(0), -1);
		}
	}

}
