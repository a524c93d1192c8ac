package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/** Extractor for type dependencies in C#. */
public class CsDependencyExtractor extends DependencyExtractorBase {

	/**
	 * C# primitive types that should be ignored during dependency
	 * identification.
	 */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPE_KEYWORDS = EnumSet
			.of(ETokenType.BYTE, ETokenType.SBYTE, ETokenType.INT, ETokenType.UINT, ETokenType.SHORT,
					ETokenType.USHORT, ETokenType.LONG, ETokenType.ULONG, ETokenType.FLOAT, ETokenType.DOUBLE,
					ETokenType.CHAR, ETokenType.BOOL, ETokenType.OBJECT, ETokenType.STRING, ETokenType.DECIMAL);

	/**
	 * C# keywords that denote a type declaration followed by an identifier.
	 * Used to distinct parameter lists in method declarations from identifiers.
	 */
	private static final EnumSet<ETokenType> TYPE_DECLARATION_KEYWORDS = EnumSet.of(ETokenType.CLASS, ETokenType.VOID,
			ETokenType.INTERFACE, ETokenType.ENUM);

	/**
	 * Pairs of each imported namespace, as resolved where its using statement appears, and the
	 * location of that using statement.
	 */
	private final PairList<String, TextRegionLocation> importedElements = new PairList<>();

	/** Map from alias to namespace or type. */
	private final Map<String, String> usingAliases = new HashMap<>();

	/**
	 * Set anew by every call to extractDependencies.
	 */
	private boolean includeThirdPartyDependencies;

	/** List of extracted dependencies. */
	private final List<TypeDependencies> typeDependencies = new ArrayList<>();

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {

		// The returned list is this same field, so the next run clears a list handed out earlier.
		this.includeThirdPartyDependencies = includeThirdPartyDependencies;
		reset();

		// Usings are recorded as they are visited, so a type only sees usings that come before it
		// in traversal order.
		ShallowEntity.traverse(tokenElementInfo.getRawShallowEntities(), new DependencyExtractingTypeVisitor());
		return typeDependencies;
	}

	/** Resets internal state. Must be invoked before each run. */
	private void reset() {
		typeDependencies.clear();
		usingAliases.clear();
		importedElements.clear();
	}

	/** Visits types and extracts their type dependencies. */
	private class DependencyExtractingTypeVisitor extends CsTypeVisitorBase {

		protected DependencyExtractingTypeVisitor() {
			// Method entities flagged as delegate are neither reported as types nor pushed onto
			// the scope.
			super(false);
		}

		/**
		 * {@code true} if the current identifier might be a class constructor
		 * call.
		 */
		private boolean inClassConstructorCall = false;

		/** {@code true} if the current identifier is part of a typeof() call. */
		private boolean inTypeOfExpression = false;

		/** List of attributes in the currently visited type. */
		private Set<String> attributes = CollectionUtils.emptySet();

		@Override
		public boolean visit(ShallowEntity entity) {
			// Runs first so that types get their visitType call and the namespace stack is
			// updated.
			super.visit(entity);

			if (isUsingStatement(entity)) {
				visitUsingStatement(entity);
			} else if (isAnnotation(entity)) {
				// Identifiers collected here stay in the shared list until the next visitType
				// consumes and clears them, so they count for the type visited next.
				collectIdentifiers(entity);
			}

			// Always descends, so nested types and their usings are reached.
			return true;
		}

		/**
		 * Extracts namespaces from using statements if they are not aliases or
		 * static usings.
		 */
		private void visitUsingStatement(ShallowEntity entity) {
			List<String> parts = new ArrayList<>();
			UnmodifiableList<IToken> tokens = entity.includedTokens();
			String alias = null;
			boolean staticUsing = false;

			// skip the first token ("using") and the last token (";")

			for (int i = 1; i < tokens.size() - 1; i++) {
				IToken token = tokens.get(i);

				if (token.getType() == ETokenType.EQ) {
					// DOT tokens are kept as parts, so joining without a separator restores the
					// name: "using F = A.B;" gives alias "F" and target "A.B".
					alias = StringUtils.concat(parts, "");
					parts.clear();
				} else if (token.getType() == ETokenType.STATIC) {
					staticUsing = true;
				} else {
					parts.add(token.getText());
				}
			}

			String importedElement = StringUtils.concat(parts, "");

			// An alias equal to its target is kept as a plain import, since mapping a name to
			// itself would make resolveType recurse forever.
			if (alias != null && !alias.equals(importedElement)) {
				usingAliases.put(alias, importedElement);
			} else if (staticUsing) {
				// The static using's tokens become identifiers, so the referenced type is counted
				// for the next visited type.
				collectIdentifiers(entity);
			} else {
				importedElements.add(resolveImportedNamespace(getCurrentNamespace(), importedElement),
						createLocation(uniformPath, tokens));
			}

		}

		/** Resolves namespaces relative to active or enclosing namespaces. */
		private String resolveImportedNamespace(String currentNamespace, String importedNamespace) {

			// Example: current "A.B", import "C": returns "C" if a known type starts with "C.",
			// else "A.B.C", then "A.C", and finally "C" unchanged.
			if (typeLookupEnvironment.hasTypeWithPrefix(importedNamespace + '.')
					|| StringUtils.isEmpty(currentNamespace)) {
				return importedNamespace;
			}

			String qualifiedNamespace = toQualifiedName(currentNamespace, importedNamespace);

			if (typeLookupEnvironment.hasTypeWithPrefix(qualifiedNamespace + '.')) {
				return qualifiedNamespace;
			}

			if (currentNamespace.indexOf('.') == -1) {
				return importedNamespace;
			}

			return resolveImportedNamespace(StringUtils.removeLastPart(currentNamespace, '.'), importedNamespace);
		}

		/** Returns {@code true} if the entity is a using statement. */
		private boolean isUsingStatement(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META
					&& entity.getSubtype().equals(ETokenType.USING.name().toLowerCase());
		}

		/** Returns {@code true} if the entity is an annotation. */
		private boolean isAnnotation(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("annotation");
		}

		@Override
		protected void visitType(ShallowEntity entity) {
			String namespace = getCurrentNamespace();
			String currentType = toQualifiedName(namespace, entity.getName());

			// Member accesses on these names, such as "field.Method()", are not reported as
			// dependencies.
			attributes = getAllAttributes(namespace, currentType, new HashSet<>());

			// collect identifier tokens without visiting nested types
			collectIdentifiers(entity);

			ListMap<String, TextRegionLocation> dependencies = new ListMap<>();

			// resolve identifiers to types
			collectDependenciesFromIdentifiers(namespace, currentType, dependencies);

			if (includeThirdPartyDependencies) {
				collectThirdPartyDependencies(dependencies);
			}

			typeDependencies.add(new TypeDependencies(currentType, dependencies));

			// Clears the per-type token state so that this type's tokens do not leak into the next
			// visited type.
			inIdentifier = false;
			currentIdentifierTokens.clear();
			identifiers.clear();
		}

		/**
		 * Returns the names of all attributes in the given type and its
		 * supertypes.
		 */
		private Set<String> getAllAttributes(String namespace, String typeName, Set<String> seenTypes) {
			// Guards against inheritance cycles such as A : B, B : A. Types unknown to the lookup
			// contribute no attributes.
			if (seenTypes.contains(typeName)) {
				return CollectionUtils.emptySet();
			}
			seenTypes.add(typeName);

			Set<String> result = new HashSet<>();
			ITypeExtractor.Type type = typeLookupEnvironment.lookupType(typeName);
			if (type != null) {
				result.addAll(getOwnAttributes(type));
				result.addAll(getAllAttributesFromSuperTypes(namespace, type, seenTypes));
			}
			return result;
		}

		/** Returns the names of the attributes in the given type. */
		private List<String> getOwnAttributes(ITypeExtractor.Type type) {
			List<String> attributes = type.getAttributes();
			if (attributes == null) {
				return CollectionUtils.emptyList();
			}
			return attributes;
		}

		/**
		 * Returns the names of all attributes inherited via the given type's
		 * supertypes.
		 */
		private Set<String> getAllAttributesFromSuperTypes(String namespace, ITypeExtractor.Type type,
				Set<String> seenTypes) {
			List<String> superTypes = type.getSuperTypes();
			if (superTypes == null) {
				return CollectionUtils.emptySet();
			}

			Set<String> result = new HashSet<>();
			for (String superType : superTypes) {
				Optional<String> resolvedSuperType = resolveType(superType, namespace);

				if (resolvedSuperType.isPresent()) {
					// Supertypes of "A.B.Base" are resolved relative to "A.B".
					String superTypeNamespace = StringUtils.removeLastPart(resolvedSuperType.get(), '.');
					result.addAll(getAllAttributes(superTypeNamespace, resolvedSuperType.get(), seenTypes));
				}
			}
			return result;
		}

		/**
		 * Collects third party dependencies, i.e. imported namespaces that
		 * contain no known type.
		 */
		private void collectThirdPartyDependencies(ListMap<String, TextRegionLocation> dependencies) {
			for (int i = 0; i < importedElements.size(); ++i) {
				String importedNamespace = importedElements.getFirst(i);
				// Every type in the file receives these third-party entries, located at the using
				// statement.
				if (!typeLookupEnvironment.hasTypeWithPrefix(importedNamespace + '.')) {
					dependencies.add(importedNamespace, importedElements.getSecond(i));
				}
			}
		}

		/** Resolves all identifiers to types and collects the dependencies. */
		private void collectDependenciesFromIdentifiers(String namespace, String currentType,
				ListMap<String, TextRegionLocation> dependencies) {
			for (int i = 0; i < identifiers.size(); ++i) {
				String identifier = identifiers.getFirst(i);
				Optional<String> resolvedType = resolveType(identifier, namespace);
				// References to the type itself are not dependencies.
				if (resolvedType.isPresent() && !resolvedType.get().equals(currentType)) {
					dependencies.add(resolvedType.get(), identifiers.getSecond(i));
				}
			}
		}

		/** Collects all identifier tokens within the given entity. */
		private void collectIdentifiers(ShallowEntity entity) {
			// Start tokens, children and end tokens are fed in source order, because visitToken
			// relies on previousTokenType.
			for (IToken token : entity.ownStartTokens()) {
				visitToken(token);
			}

			for (ShallowEntity childEntity : entity.getChildren()) {
				if (isType(childEntity)) {
					// nested types collect their own dependencies
					continue;
				}

				List<IToken> includedTokens = childEntity.includedTokens();

				// The first token of an enum literal is its name and thus no
				// type reference.
				if (isEnumLiteral(childEntity) && !includedTokens.isEmpty()) {
					// "Red = Colors.Blue" keeps only "= Colors.Blue".
					includedTokens = includedTokens.subList(1, includedTokens.size());
				}

				for (IToken token : includedTokens) {
					visitToken(token);
				}
			}

			for (IToken token : entity.ownEndTokens()) {
				visitToken(token);
			}
		}

		/** Returns true if the given entity is a enum literal. */
		private boolean isEnumLiteral(ShallowEntity childEntity) {
			return childEntity.getType() == EShallowEntityType.ATTRIBUTE
					&& childEntity.getSubtype().equals("enum literal");
		}

		/** Returns {@code true} if the given entity is a type. */
		private boolean isType(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.TYPE && TYPE_SUBTYPES.contains(entity.getSubtype());
		}

		/** This method defines how each token type is handled */
		private void visitToken(IToken token) {
			switch (token.getType()) {
			case IDENTIFIER:
				handleIdentifier(token);
				break;

			case DOT:
				addNamespaceSeparatorIfInIdentifier(token);
				break;

			// Does not pass through handleToken, so the current identifier and inIdentifier stay
			// as they are.
			case LBRACK:
				// might be an array constructor
				inClassConstructorCall = false;
				break;

			default:
				handleToken(token);
				break;
			}
			// Updated only after handling, so the handlers see the token before the current one.
			previousTokenType = token.getType();
		}

		/**
		 * Handles identifiers that occur in the code. If an identifier is
		 * encountered after another one, we start a new identifier since the
		 * first one must be the return type of a method.
		 */
		private void handleIdentifier(IToken identifierToken) {
			// In "Foo bar", "Foo" is recorded and "bar" is dropped, because the list is cleared
			// without adding the new token.
			if (previousTokenType == ETokenType.IDENTIFIER && !currentIdentifierTokens.isEmpty()) {
				// new identifier starts
				addCurrentIdentifier(uniformPath);
				currentIdentifierTokens.clear();
			} else if (!PRIMITIVE_TYPE_KEYWORDS.contains(previousTokenType)
					&& !TYPE_DECLARATION_KEYWORDS.contains(previousTokenType)) {
				// might be part of current identifier
				if (previousTokenType == ETokenType.DOT) {
					String previousIdentifier = StringUtils.stripSuffix(getCurrentIdentifierText(), ".");
					// "field.Prop": the chain is dropped once its head is an attribute of the
					// current type.
					if (attributes.contains(previousIdentifier)) {
						currentIdentifierTokens.clear();
					} else if (currentIdentifierTokens.size() > 0) {
						currentIdentifierTokens.add(identifierToken);
					}
				} else {
					currentIdentifierTokens.clear();
					currentIdentifierTokens.add(identifierToken);
				}
			} else {
				// Should not be considered part of this identifier
				currentIdentifierTokens.clear();
			}
			inIdentifier = true;
		}

		/** Handles other tokens */
		private void handleToken(IToken token) {
			if (token.getType() == ETokenType.NEW) {
				inClassConstructorCall = true;
			}

			if (token.getType() == ETokenType.TYPEOF) {
				inTypeOfExpression = true;
			}

			if (inIdentifier && !currentIdentifierTokens.isEmpty()) {
				handleTokenInIdentifier(token);
			}

			inIdentifier = false;
		}

		/**
		 * Handles all non-identifier tokens that occur within identifiers. For
		 * method calls and assignments, the last part of the identifier (the
		 * member name) is removed before it is added.
		 */
		private void handleTokenInIdentifier(IToken token) {
			// "new Foo(" keeps the whole name; "a.b.Foo(" or "a.b = " records "a.b". Without a
			// dot, nothing is recorded.
			boolean isMethodCall = token.getType() == ETokenType.LPAREN && !inClassConstructorCall;
			if (isMethodCall || token.getType() == ETokenType.EQ) {
				if (TokenStreamUtils.lastTokenOfType(currentIdentifierTokens, ETokenType.DOT) != -1) {
					removeLastPartOfCurrentIdentifier(ETokenType.DOT);
					// Removing the last part may leave no tokens.
					if (!currentIdentifierTokens.isEmpty()) {
						addCurrentIdentifier(uniformPath);
					}
				}
			} else {
				// Attributes of the current type are no dependencies, except
				// within typeof expressions.
				if (inTypeOfExpression || !attributes.contains(getCurrentIdentifierText())) {
					addCurrentIdentifier(uniformPath);
				}
			}

			// Any non-identifier token closes the identifier and resets both flags.
			inClassConstructorCall = false;
			inTypeOfExpression = false;
			currentIdentifierTokens.clear();
		}

		/**
		 * Tries to resolve the given identifier to a type. Follows the logic of
		 * C# namespace resolution and resolves the identifier relative to the
		 * current namespace, enclosing namespace, or imported namespaces.
		 */
		private Optional<String> resolveType(String identifier, String ownNamespace) {
			// Order: exact known name, alias, relative to namespaces and imports, alias prefix,
			// name without its last part, enclosing namespaces.
			if (typeLookupEnvironment.isKnownType(identifier)) {
				return Optional.of(identifier);
			}

			if (usingAliases.containsKey(identifier)) {
				// resolve the aliased name instead
				return resolveType(usingAliases.get(identifier), ownNamespace);
			}

			Optional<String> type = resolveUnqualifiedType(identifier, ownNamespace);
			if (type.isPresent()) {
				return type;
			}

			type = resolveTypeViaNamespaceAlias(identifier, ownNamespace);
			if (type.isPresent()) {
				return type;
			}

			// For qualified identifiers, try to resolve the identifier without
			// its last part.
			if (identifier.indexOf('.') != -1 && !hasSelfExpandingAlias(identifier)) {
				type = resolveType(StringUtils.removeLastPart(identifier, '.'), ownNamespace);
				if (type.isPresent()) {
					return type;
				}
			}

			// Try to resolve the identifier in the super-namespaces.
			// Stop as soon as we reach a namespace that has no more parts to
			// remove.
			String namespace = ownNamespace;
			// Namespace "A.B.C" and "X.Y" try "A.B.X.Y", then "A.X.Y". An empty namespace tries
			// nothing.
			while (namespace.indexOf('.') != -1) {
				namespace = StringUtils.removeLastPart(namespace, '.');
				String qualifiedName = namespace + '.' + identifier;
				if (typeLookupEnvironment.isKnownType(qualifiedName)) {
					return Optional.of(qualifiedName);
				}
			}

			return Optional.empty();
		}

		/**
		 * Returns whether the identifier starts with an alias whose target also
		 * starts with that alias.
		 */
		private boolean hasSelfExpandingAlias(String identifier) {
			for (String alias : usingAliases.keySet()) {
				// This is a plain string prefix test, so alias "A" also matches "Ab.C".
				if (identifier.startsWith(alias) && usingAliases.get(alias).startsWith(alias)) {
					return true;
				}
			}
			return false;

		}

		/**
		 * Tries to resolve the identifier using the namespace aliases. Namespace
		 * aliases can also introduce an alias for other aliases.
		 */
		private Optional<String> resolveTypeViaNamespaceAlias(String identifier, String ownNamespace) {
			for (String alias : usingAliases.keySet()) {
				if (identifier.startsWith(alias + ".")) {

					String namespace = usingAliases.get(alias);
					// Alias "Al" -> "N.S" turns "Al.Foo" into "N.S.Foo".
					String typeName = namespace + StringUtils.stripPrefix(identifier, alias);

					if (namespace.startsWith(alias) && identifier.startsWith(alias)) {
						// Self-referencing namespace aliases are not resolved,
						// so that no endless recursion and thus no
						// StackOverflowError occurs
						return Optional.empty();
					}
					return resolveType(typeName, ownNamespace);
				}
			}
			return Optional.empty();
		}

		/**
		 * Resolves unqualified identifiers relative to ownNamespace and its
		 * super-namespaces.
		 */
		private Optional<String> resolveUnqualifiedType(String identifier, String ownNamespace) {
			// Example: namespace "A.B", identifier "X": tries "A.B.X", each import, then "A.X" and
			// each import again. A bare "X" is tried only when the namespace is empty.
			String type = toQualifiedName(ownNamespace, identifier);
			if (typeLookupEnvironment.isKnownType(type)) {
				return Optional.of(type);
			}

			for (String importedNamespace : importedElements.extractFirstList()) {
				type = toQualifiedName(importedNamespace, identifier);
				if (typeLookupEnvironment.isKnownType(type)) {
					return Optional.of(type);
				}
			}

			if (ownNamespace.indexOf('.') != -1) {
				return resolveUnqualifiedType(identifier, StringUtils.removeLastPart(ownNamespace, '.'));
			}
			return Optional.empty();
		}
	}
}
