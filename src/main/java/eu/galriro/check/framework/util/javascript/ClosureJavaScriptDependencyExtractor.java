package eu.galriro.check.framework.util.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * see {@link ClosureDependencyResult} for information about the return result of
 * this util.
 */
public class ClosureJavaScriptDependencyExtractor {

	private String currentNamespace;
	private ClosureDependencyResult result;
	private List<IToken> tokensToProcess;

	/**
	 * Returns all Dependencies found in a set of tokens for the namespaces
	 * provided by the passed entities. Use the getOwnNamespaces() util to extract
	 * the set of namespaces that belong to the given tokens.
	 */
	public ClosureDependencyResult getActualDependencies(List<ShallowEntity> entities, List<IToken> tokens) {
		// The result is replaced and currentNamespace is reset on every call.
		this.result = new ClosureDependencyResult();
		this.currentNamespace = null;

		Set<String> validNamespaces = new HashSet<>(getProvidedNamespaces(entities));

		// With no goog.provide namespaces, the tokens are never scanned and the result stays
		// empty.
		if (validNamespaces.isEmpty()) {
			return result;
		}

		tokensToProcess = new ArrayList<>(tokens);
		// Each pass must remove at least one token from the front, or the loop would never end.
		// Every branch that returns true removes tokens itself; otherwise the token is dropped
		// below.
		while (!tokensToProcess.isEmpty()) {
			if (foundNewNamespaceDeclaration(validNamespaces)) {
				continue;
			}

			// Dependencies count only after the first namespace declaration has been seen.
			if (currentNamespace != null && consumedCurrentTokens()) {
				continue;
			}

			tokensToProcess.remove(0);
		}

		return result;
	}

	/**
	 * returns true if a new namespace declaration was found and sets the current
	 * namespace
	 */
	private boolean foundNewNamespaceDeclaration(Set<String> validNamespaces) {
		IToken firstToken = tokensToProcess.get(0);
		String nextNamespace = getNextNamespaceOrNull(validNamespaces);

		// No declaration here, or the same namespace again, leaves the state unchanged and removes
		// no token.
		if (nextNamespace == null || Objects.equals(nextNamespace, currentNamespace)) {
			return false;
		}

		result.addNamespace(nextNamespace, firstToken);
		currentNamespace = nextNamespace;
		// Only the first token is removed, so the rest of the declaration is still scanned by the
		// other patterns.
		tokensToProcess.remove(0);
		return true;
	}

	private boolean consumedCurrentTokens() {
		// Order matters. goog.inherits( also matches the static method call pattern, which would
		// consume its tokens and record only "goog" (dotless, so dropped). Constructors come
		// before method calls, although the method call pattern already skips anything preceded by
		// new.
		return processedCommentToken() || processedConstructor() || processedGoogInherits() || processedMethodcall()
				|| processedConstant();
	}

	/**
	 * @see #processedSimplePattern(TokenPattern, Function)
	 */
	private boolean processedMethodcall() {
		// The group holds the method name too, e.g. "a.b.run" becomes the namespace "a.b".
		return processedSimplePattern(ClosurePatterns.STATIC_METHOD_CALL_PATTERN,
				dependencyNamespace -> StringUtils.removeLastPart(dependencyNamespace, '.'));
	}

	private boolean processedConstructor() {
		return processedSimplePattern(ClosurePatterns.CONSTRUCTOR_PATTERN, null);
	}

	/**
	 * Checks a pattern that contains a namespace and then continues in a certain
	 * way (e.g. a new namespace()).
	 *
	 * @param dependencyPattern
	 *            the pattern to match
	 * @param dependencyTextModifer
	 *            a function to manipulate the matched namespace before it is added
	 *            to the result (can be null)
	 */
	private boolean processedSimplePattern(TokenPattern dependencyPattern,
			Function<String, String> dependencyTextModifer) {
		TokenPatternMatch patternMatch = dependencyPattern.matchAtStartOf(tokensToProcess);
		if (patternMatch == null) {
			return false;
		}

		String dependencyNamespace = patternMatch.groupString(ClosurePatterns.DEPENDENCY_NAMESPACE_GROUP_INDEX);
		if (dependencyTextModifer != null) {
			dependencyNamespace = dependencyTextModifer.apply(dependencyNamespace);
		}

		handlePatternMatch(dependencyNamespace, patternMatch);

		return true;
	}

	private boolean processedCommentToken() {
		IToken currentToken = tokensToProcess.get(0);

		if (currentToken.getType() != ETokenType.DOCUMENTATION_COMMENT) {
			return false;
		}

		// These tags sit above the declaration they describe, so their dependencies belong to the
		// namespace declared next, not the current one.
		boolean belongsToNextNamespace = currentToken.getText().contains("@extends")
				|| currentToken.getText().contains("@constructor");

		for (String commentDependency : ClosurePatterns.getDependenciesFromComment(currentToken)) {
			if (belongsToNextNamespace) {
				addDependencyForNextNamespace(commentDependency, currentToken);
			} else {
				addDependency(commentDependency, currentToken);
			}
		}
		tokensToProcess.remove(0);

		return true;
	}

	private boolean processedConstant() {
		TokenPatternMatch namespaceConstantMatch = ClosurePatterns.NAMESPACE_CONSTANT_PATTERN
				.matchAtStartOf(tokensToProcess);
		if (namespaceConstantMatch == null) {
			return false;
		}

		String namespace = namespaceConstantMatch.groupString(ClosurePatterns.DEPENDENCY_NAMESPACE_GROUP_INDEX);
		String lastPart = StringUtils.getLastPart(namespace, '.');
		// Only upper-case constants such as "a.b.MAX_SIZE" count, giving "a.b". For other names
		// nothing is consumed, and the main loop drops one token.
		if (lastPart == null || !lastPart.matches("[A-Z0-9_]+")) {
			return false;
		}

		String calledNamespace = StringUtils.removeLastPart(namespace, '.');
		handlePatternMatch(calledNamespace, namespaceConstantMatch);

		return true;
	}

	private void handlePatternMatch(String dependencyNamespace, TokenPatternMatch patternMatch) {
		List<IToken> groupTokens = patternMatch.groupTokens(ClosurePatterns.DEPENDENCY_NAMESPACE_GROUP_INDEX);
		addDependency(dependencyNamespace, groupTokens.get(0));
		// Removes as many front tokens as the group holds. This is always at least three, because
		// a namespace needs two identifiers and a dot.
		removeTokensFromListStart(groupTokens);
	}

	private boolean processedGoogInherits() {
		TokenPatternMatch googInheritsMatch = ClosurePatterns.GOOG_INHERITS_PATTERN.matchAtStartOf(tokensToProcess);
		if (googInheritsMatch == null) {
			return false;
		}

		// Group 1 is any identifier.identifier, so the call name is checked here.
		if (!"goog.inherits".equals(googInheritsMatch.groupString(1))) {
			return false;
		}

		// The second argument is the parent, e.g. goog.inherits(a.Child, b.Parent) yields
		// "b.Parent".
		String inheritsFromNamespace = googInheritsMatch
				.groupString(ClosurePatterns.DEPENDENCY_NAMESPACE_GROUP_INDEX);
		handlePatternMatch(inheritsFromNamespace, googInheritsMatch);
		return true;
	}

	private void addDependencyForNextNamespace(String dependencyNamespace, IToken token) {
		if (dependencyNamespace.contains(".")) {
			result.addDependencyForNextNamespace(dependencyNamespace, token);
		}
	}

	private String getNextNamespaceOrNull(Set<String> validNamespaces) {
		TokenPatternMatch constructorMatch = ClosurePatterns.CLOSURE_CONSTRUCTOR_PATTERN
				.matchAtStartOf(tokensToProcess);
		if (constructorMatch == null) {
			return currentNamespace;
		}

		String newNamespace = constructorMatch.groupString(ClosurePatterns.DEPENDENCY_NAMESPACE_GROUP_INDEX);
		// Names not provided by this file, and prototype members, never start a namespace.
		if (!validNamespaces.contains(newNamespace) || newNamespace.contains("prototype.")) {
			return null;
		}

		// Nested or enclosing names stay in the current namespace, e.g. "a.b.C" while in "a.b".
		if (currentNamespace != null && (isSameOrMemberOf(newNamespace, currentNamespace)
				|| isSameOrMemberOf(currentNamespace, newNamespace))) {
			return null;
		}

		return newNamespace;
	}

	private void removeTokensFromListStart(List<IToken> tokensToRemove) {
		// The count is taken first, as the given tokens may be a view of tokensToProcess.
		int count = tokensToRemove.size();
		for (int i = 0; i < count; i++) {
			tokensToProcess.remove(0);
		}
	}

	private void addDependency(String dependencyNamespace, IToken token) {
		// Skips references to the own namespace or its members, and dotless names such as local
		// identifiers.
		if (currentNamespace == null || isSameOrMemberOf(dependencyNamespace, currentNamespace)
				|| !dependencyNamespace.contains(".")) {
			return;
		}

		result.addDependency(currentNamespace, dependencyNamespace, token);
	}

	/** Returns whether the name is the namespace itself or one of its members, e.g. "a.b.C" for "a.b". */
	private static boolean isSameOrMemberOf(String name, String namespace) {
		return name.equals(namespace) || name.startsWith(namespace + ".");
	}

	/**
	 * @param entity
	 *            containing the requires statements
	 * @return a setmap mapping a required module to the token(s) indicating the
	 *         corresponding requires statement
	 */
	public static SetMap<String, IToken> getStatedDependencies(ShallowEntity entity) {
		return collectGoogRequiresOrProvidesStatements(entity.getChildren(), "goog.require");
	}

	/**
	 * @param entities
	 *            entities containing provides statements
	 * @return list of all namespaces this file belongs to
	 */
	public static List<String> getProvidedNamespaces(List<ShallowEntity> entities) {
		return new ArrayList<>(collectGoogRequiresOrProvidesStatements(entities, "goog.provide").getKeys());
	}

	public static List<String> getOwnNamespaces(ShallowEntity entity) {
		return getProvidedNamespaces(entity.getChildren());
	}

	private static SetMap<String, IToken> collectGoogRequiresOrProvidesStatements(List<ShallowEntity> entities,
			String googSubType) {
		CCSMAssert.isTrue("goog.require".equals(googSubType) || "goog.provide".equals(googSubType),
				"Expected one of goog.require or goog.provide but encountered " + googSubType);
		SetMap<String, IToken> importAndTokens = new SetMap<>();
		for (ShallowEntity entity : entities) {
			// Keys are namespaces; repeated statements for one namespace collect all their start
			// tokens under the same key.
			if (!entity.getSubtype().equals(googSubType)) {
				continue;
			}
			String quotedImport = entity.getName();
			// The entity name includes its quotes, e.g. "'a.b'" becomes "a.b". The name needs at
			// least two characters.
			importAndTokens.add(quotedImport.substring(1, quotedImport.length() - 1), entity.ownStartTokens().get(0));
		}
		return importAndTokens;
	}

}
