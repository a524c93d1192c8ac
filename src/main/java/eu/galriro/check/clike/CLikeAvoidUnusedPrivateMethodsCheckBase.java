package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.xpath.ShallowEntityXPath;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * Base class of checks for private methods that no code of their class calls or references. A
 * call counts for a method of the same name if its argument count fits the method's parameters
 * (parameters with default values may be left out).
 */
public abstract class CLikeAvoidUnusedPrivateMethodsCheckBase extends EntityCheckBase {

	/** The feature parser of the language. */
	protected final LanguageFeatureParser featureParser;

	/** Constructor. */
	protected CLikeAvoidUnusedPrivateMethodsCheckBase(LanguageFeatureParser featureParser) {
		this.featureParser = featureParser;
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//TYPE[subtype('class')" + getTypeSelectorPredicate().map(predicate -> " and " + predicate).orElse("")
				+ "]";
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> select(String xPathExpression) throws CheckException {
		return select(context.getUnfilteredRootEntity(), xPathExpression);
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity type) throws CheckException {
		SetMap<String, Integer> calledMethods = new SetMap<>();
		List<List<IToken>> tokenLists = new ArrayList<>(retrieveAdditionalTokensForMethodUseAnalysis());
		tokenLists.add(type.includedTokens());
		Set<IToken> declarationNames = new HashSet<>();
		for (ShallowEntity method : type.getChildren()) {
			if (method.getType() == EShallowEntityType.METHOD) {
				declarationNames.add(nameToken(method));
			}
		}
		for (List<IToken> tokens : tokenLists) {
			collectCalls(tokens, declarationNames, calledMethods);
			retrieveMethodReferences(tokens, calledMethods);
		}
		for (ShallowEntity method : type.getChildren()) {
			if (method.getType() == EShallowEntityType.METHOD && method.getSubtype().equals("method")
					&& isPrivate(method) && !isCalled(method, calledMethods.getCollection(method.getName()))) {
				createFindingOnFirstLine("Unused private method `" + method.getName() + "`", method);
			}
		}
	}

	/** Adds the name and argument counts of the calls among the tokens. */
	private void collectCalls(List<IToken> tokens, Set<IToken> declarationNames,
			SetMap<String, Integer> calledMethods) {
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (!tokens.get(i).getType().isIdentifier() || tokens.get(i + 1).getType() != ETokenType.LPAREN
					|| declarationNames.contains(tokens.get(i))) {
				continue;
			}
			int close = TokenStreamUtils.findMatchingClosingToken(tokens, i + 2, ETokenType.LPAREN, ETokenType.RPAREN);
			if (close < 0) {
				continue;
			}
			List<List<IToken>> arguments = close == i + 2 ? Collections.emptyList()
					: TokenStreamUtils.splitWithNesting(tokens.subList(i + 2, close), ETokenType.COMMA,
							ETokenType.LPAREN, ETokenType.RPAREN);
			for (int arity : getMethodCallArities(arguments)) {
				calledMethods.add(tokens.get(i).getText(), arity);
			}
		}
	}

	/** Returns whether a call with one of the arities (-1: any) fits the method's parameters. */
	private static boolean isCalled(ShallowEntity method, Set<Integer> arities) {
		if (arities == null) {
			return false;
		}
		if (arities.contains(-1)) {
			return true;
		}
		List<IToken> head = method.ownStartTokens();
		int open = TokenStreamUtils.firstTokenOfType(head, ETokenType.LPAREN);
		int close = TokenStreamUtils.findMatchingClosingToken(head, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
		if (open < 0 || close < 0) {
			return true;
		}
		List<List<IToken>> parameters = close == open + 1 ? Collections.emptyList()
				: TokenStreamUtils.splitWithNesting(head.subList(open + 1, close), ETokenType.COMMA, ETokenType.LPAREN,
						ETokenType.RPAREN);
		int maximum = parameters.size();
		int minimum = 0;
		for (List<IToken> parameter : parameters) {
			if (parameter.stream().anyMatch(token -> token.getText().equals("params"))) {
				maximum = Integer.MAX_VALUE;
			} else if (!TokenStreamUtils.contains(parameter, ETokenType.EQ)) {
				minimum++;
			}
		}
		for (int arity : arities) {
			if (arity >= minimum && arity <= maximum) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the method is private (explicitly, or by default in C#). */
	private static boolean isPrivate(ShallowEntity method) {
		Set<String> modifiers = ShallowEntityXPath.getModifiers(method);
		if (modifiers.contains("private")) {
			return true;
		}
		return method.includedTokens().get(0).getLanguage() == ELanguage.CS
				&& Collections.disjoint(modifiers,
						Set.of("public", "protected", "internal", "override", "virtual", "abstract", "extern"));
	}

	/** Returns the name token of the method, or <code>null</code>. */
	private static IToken nameToken(ShallowEntity method) {
		List<IToken> head = method.ownStartTokens();
		int open = TokenStreamUtils.firstTokenOfType(head, ETokenType.LPAREN);
		if (open <= 0) {
			return null;
		}
		return head.get(open - 1);
	}

	/** Returns the arities a call with the given argument tokens may have. */
	protected Set<Integer> getMethodCallArities(List<List<IToken>> parameterTokens) {
		Set<Integer> arities = new HashSet<>();
		arities.add(parameterTokens.size());
		return arities;
	}

	/** Returns further token lists whose calls count as uses, e.g. of constructor base calls. */
	protected abstract List<List<IToken>> retrieveAdditionalTokensForMethodUseAnalysis() throws CheckException;

	/** Returns an XPath predicate further restricting the checked types. */
	protected abstract Optional<String> getTypeSelectorPredicate();

	/** Adds the methods referenced without a call (arity -1) among the tokens. */
	protected abstract void retrieveMethodReferences(List<IToken> tokens, SetMap<String, Integer> calledMethods);
}
