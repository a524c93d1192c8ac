package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.java.library.JavaLibrary;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Extracts dependencies from a Java file. */
public class JavaDependencyExtractor extends DependencyExtractorBase {

	/**
	 * If third party dependencies should be included. (as given by
	 * {@link #extractDependencies(TokenElementInfo, boolean, ISolmeRioLogger)}
	 */
	private boolean includeThirdPartyDependencies;

	/** The wildcard imports of the file. */
	private final Set<String> starImports = new HashSet<>();

	/** The explicit type imports of the file with their locations. */
	private final PairList<String, TextRegionLocation> typeImports = new PairList<>();

	/** The package of this type. */
	private String ownPackage;

	/** The name of the current type */
	private String ownTypeName;

	/**
	 * The last keyword seen. This is required to special-case package and
	 * import statements such as <code>org.xy.foo.bar</code>
	 */
	private ETokenType lastKeyword;

	/**
	 * True, if the previous token was the 'import' keyword, for a static
	 * import.
	 */
	private boolean inImport;

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws SolmeRioException {

		// Clears import and package state left from an earlier file, so it cannot affect how this
		// file's names are resolved.
		reset();
		ownTypeName = JavaLibrary.getFQClassName(uniformPath, tokenElementInfo.getText());
		this.includeThirdPartyDependencies = includeThirdPartyDependencies;

		for (IToken token : getFilteredTokens(tokenElementInfo)) {
			switch (token.getType()) {
			case IDENTIFIER:
				handleIdentifier(token);
				break;
			case DOT:
				addNamespaceSeparatorIfInIdentifier(token);
				break;
			case MULT:
				handleMult(token);
				break;
			case CLASS_LITERAL:
				handleClassLiteral();
				break;
			// IMPORT deliberately falls through to the default branch, so handleToken still
			// flushes any pending name and records IMPORT as the last keyword.
			case IMPORT:
				inImport = true;
			default:
				handleToken(token);
				break;
			}
			// This is updated only after dispatch, so each handler sees the token before the
			// current one. For example, handleMult checks for a DOT right before the star.
			previousTokenType = token.getType();
		}

		return collectDependencies();
	}

	/** Generic handling of all tokens except dots and identifiers. */
	private void handleToken(IToken token) {
		// Any token other than a dot or identifier ends a dotted name. What that name means
		// depends on the last keyword seen.
		if (inIdentifier) {
			if (ETokenType.PACKAGE == lastKeyword) {
				ownPackage = getCurrentIdentifierText();
				lastKeyword = null;
			} else if (ETokenType.IMPORT == lastKeyword) {
				// A star right before the end of the name marks a wildcard import. Its last
				// character is later dropped by resolveUnqualifiedType.
				if (ETokenType.MULT == previousTokenType) {
					starImports.add(getCurrentIdentifierText());
				} else {
					typeImports.add(getCurrentIdentifierText(), createLocation(uniformPath,
							currentIdentifierTokens));
				}
				// Cleared so that identifiers after this statement count as ordinary usages, not
				// as imports.
				lastKeyword = null;
			} else if (ETokenType.STATIC == lastKeyword && inImport) {
				// Remove the last name space separator
				removeLastPartOfCurrentIdentifier(ETokenType.DOT);
				typeImports.add(getCurrentIdentifierText(), createLocation(uniformPath,
						currentIdentifierTokens));
			} else {
				// Any other completed name is a usage, resolved later against the package and the
				// imports.
				addCurrentIdentifier(uniformPath);
			}
			currentIdentifierTokens.clear();
		}
		inIdentifier = false;

		if (token.getType() != ETokenType.STATIC && token.getType() != ETokenType.IMPORT) {
			inImport = false;
		}
		// Only keywords change lastKeyword, so it survives the identifier and dot tokens of a
		// package or import statement.
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.KEYWORD) {
			lastKeyword = token.getType();
		}
	}

	/**
	 * We might have an identifier before the next token, so we have to handle
	 * the dot.
	 */
	private void handleClassLiteral() {

		inImport = false;

		// For "a.b.Foo.class" the pending tokens end with the dot. Dropping that dot records
		// "a.b.Foo" as a usage.
		if (inIdentifier && previousTokenType == ETokenType.DOT) {
			currentIdentifierTokens.remove(currentIdentifierTokens.size() - 1);
			addCurrentIdentifier(uniformPath);
			currentIdentifierTokens.clear();
			inIdentifier = false;
		}
	}

	/**
	 * Handle a MULT token. MULT might be part of a star import statement.
	 */
	private void handleMult(IToken multToken) {
		if (inIdentifier && ETokenType.IMPORT == lastKeyword && ETokenType.DOT == previousTokenType) {
			// import wildcard
			currentIdentifierTokens.add(multToken);
		}
		// For a static wildcard import such as "import static a.B.*", dropping the dot records the
		// type "a.B" as an import.
		if (inIdentifier && ETokenType.STATIC == lastKeyword && ETokenType.DOT == previousTokenType) {
			// Remove the last name space separator
			currentIdentifierTokens.remove(currentIdentifierTokens.size() - 1);
			typeImports.add(getCurrentIdentifierText(), createLocation(uniformPath,
					currentIdentifierTokens));
			inImport = false;
		}
	}

	/** Reset internal state. */
	private void reset() {
		typeImports.clear();
		starImports.clear();
		ownPackage = null;
		ownTypeName = null;
	}

	/** Collect all dependencies. */
	private List<TypeDependencies> collectDependencies() throws SolmeRioException {
		ListMap<String, TextRegionLocation> dependencies = new ListMap<>();

		// add dependencies from explicit imports.
		for (int i = 0; i < typeImports.size(); i++) {
			String resolved = resolveImportedType(typeImports.getFirst(i),
					includeThirdPartyDependencies);
			// Imports that do not resolve, or that name this file's own type, are skipped.
			if (resolved == null || resolved.equals(ownTypeName)) {
				continue;
			}
			dependencies.add(resolved, typeImports.getSecond(i));
		}

		// add remaining dependencies based on identifiers.
		// for this we need to resolve the package and wildcard imports
		for (int i = 0; i < identifiers.size(); i++) {
			String resolvedType = resolveType(identifiers.getFirst(i), ownPackage, new HashSet<>(
					typeImports.extractFirstList()), starImports);
			if (resolvedType == null || resolvedType.equals(ownTypeName)) {
				continue;
			}
			dependencies.add(resolvedType, identifiers.getSecond(i));
		}

		// Every dependency found in the file is attached to a single entry for its own type.
		return Collections.singletonList(new TypeDependencies(ownTypeName, dependencies));
	}

	/** Tries to find a known type for the identifier. Returns null if not found. */
	private String resolveType(String identifier, String ownPackage, Set<String> typeImports,
			Set<String> starImports) throws SolmeRioException {

		boolean qualifiedIdentifier = identifier.indexOf('.') != -1;

		if (!qualifiedIdentifier) {
			return resolveUnqualifiedType(identifier, ownPackage, starImports, typeImports);
		}
		// Qualified names are shortened from the right until a known type remains. For example,
		// "a.b.C.run" is tried first, then "a.b.C".
		if (typeLookupEnvironment.isKnownType(identifier)) {
			// qualified: check the full type first
			return identifier;
		}
		return resolveType(StringUtils.removeLastPart(identifier, '.'), ownPackage, typeImports,
				starImports);
	}

	/** Tries to find a known type for an unqualified identifier. */
	private String resolveUnqualifiedType(String identifier, String ownPackage,
			Set<String> starImports, Set<String> typeImports) throws SolmeRioException {

		/* check for explicit import */
		for (String typeImport : typeImports) {
			// Matching on the leading dot keeps "Map" from matching an import of
			// "java.util.HashMap".
			if (typeImport.endsWith("." + identifier)) {
				return resolveType(typeImport, ownPackage, typeImports, starImports);
			}
		}

		/* check type with own package */
		String type = ownPackage + '.' + identifier;
		if (typeLookupEnvironment.isKnownType(type)) {
			return type;
		}

		/* check star imports */
		for (String starImport : starImports) {
			// The last character of the star import is dropped, so "java.util.*" with "List" tries
			// "java.util.List".
			type = starImport.substring(0, starImport.length() - 1) + identifier;
			if (typeLookupEnvironment.isKnownType(type)) {
				return type;
			}
		}

		// not found - could be dependency to unknown type, could be usage of
		// imported inner type
		return null;
	}
}
