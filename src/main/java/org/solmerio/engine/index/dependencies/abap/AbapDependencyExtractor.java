package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * Dependency extractor for ABAP.
 */
public class AbapDependencyExtractor extends DependencyExtractorBase {

	/** Pattern to find include statements (e.g. INCLUDE my_include. or INCLUDE my_include IF FOUND.) */
	private static final TokenTypePattern INCLUDE_PATTERN = new TokenTypePattern(
			"<INCLUDE><IDENTIFIER>(<IF><FOUND>)?<DOT>");

	/**
	 * Pattern to find function module calls (e.g. CALL FUNCTION 'cust_validate_vat_number'). The function module name
	 * may be given as identifier or as character or string literal.
	 */
	private static final TokenTypePattern FUNCTION_CALL_PATTERN = new TokenTypePattern(
			"<CALL><FUNCTION>(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)");

	/**
	 * Pattern to find (possibly dynamic) class method calls to static methods. In general there are three different
	 * calls supported: 1. (with parentheses) (lcl)=>(method_name) 2. (without parentheses) lcl=>method_name 3. (with
	 * CALL METHOD) CALL METHOD lcl=>method_name
	 */
	private static final TokenTypePattern STATIC_METHOD_CALL_PATTERN = new TokenTypePattern(
			"(<CALL><METHOD>)?<LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?<EQGT><LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?");

	/**
	 * Pattern to find class references using <code>TYPE REF TO</code>. Might also catch references to interfaces.
	 */
	private static final TokenTypePattern CLASS_REFERENCE_PATTERN = new TokenTypePattern(
			"<TYPE><REF><TO><IDENTIFIER>");

	/** Pattern to find inheritance statements. */
	private static final TokenTypePattern INHERITANCE_PATTERN = new TokenTypePattern("<INHERITING><FROM><IDENTIFIER>");

	/** Unique element name of the current element, derived from its uniform path */
	private String ownElementName;

	/** The currently built up list of dependencies */
	private final ListMap<String, TextRegionLocation> dependencies = new ListMap<>();

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws SolmeRioException {
		// The map is a field reused across calls, so it is emptied first; otherwise one element's
		// dependencies would be reported under the next element's name.
		dependencies.clear();
		// All dependencies found below are reported under this single name, derived from the
		// inherited uniform path.
		ownElementName = AbapCoreUtils.createElementNameFromPath(uniformPath).getUniqueName();

		// Comments are dropped so that a comment between keywords (e.g. between CALL and FUNCTION)
		// does not stop a pattern from matching.
		List<IToken> tokens = getTokens(tokenElementInfo);

		// Every step adds to the same map, so this order decides the order of locations listed
		// under a key that several steps find.
		processIncludes(tokens, typeLookupEnvironment);
		processFunctionCalls(tokens, typeLookupEnvironment);
		processStaticMethodCalls(tokens, typeLookupEnvironment);
		processClassReferences(tokens, typeLookupEnvironment);
		processInheritance(tokens, typeLookupEnvironment);

		return Collections.singletonList(new TypeDependencies(ownElementName, dependencies));
	}

	/**
	 * Processes all include statements. An include may reference a program or a function group: This method checks
	 * for a known type of either kind with the given name. If none is known, the upper-cased name is used.
	 */
	private void processIncludes(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment) {
		for (List<IToken> match : INCLUDE_PATTERN.matchAll(tokens)) {
			// Index 1 is the IDENTIFIER right after INCLUDE.
			String includedProgram = match.get(1).getText();
			UniqueAbapElementName programName = new UniqueAbapElementName(includedProgram, EAbapObjectType.PROG);
			UniqueAbapElementName functionGroupName = new UniqueAbapElementName(includedProgram,
					EAbapObjectType.FUGR);
			TextRegionLocation location = createLocation(uniformPath, match.get(1));

			// A program takes precedence over a function group when both names are known.
			if (typeLookupEnvironment.isKnownType(programName.getUniqueName())) {
				dependencies.add(programName.getUniqueName(), location);
			} else if (typeLookupEnvironment.isKnownType(functionGroupName.getUniqueName())) {
				dependencies.add(functionGroupName.getUniqueName(), location);
			} else {
				// fall back to the plain upper-cased name if unrecognized
				dependencies.add(includedProgram.toUpperCase(), location);
			}
		}
	}

	/** Processes all function calls. */
	private void processFunctionCalls(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment) {
		for (List<IToken> match : FUNCTION_CALL_PATTERN.matchAll(tokens)) {
			// Index 2 is the name token after CALL FUNCTION, which may be an identifier or a
			// quoted literal.
			IToken token = match.get(2);
			TextRegionLocation location = createLocation(uniformPath, token);

			String referencedElement = getReferencedElementName(token);
			// Functions are looked up in the global form, e.g. 'z_calc' becomes "Z_CALC@function".
			// An unknown function falls back to the upper-cased name without the suffix.
			String uniqueFunctionName = AbapTypeExtractor.createUniqueFunctionIdentifier(referencedElement);
			if (typeLookupEnvironment.isKnownType(uniqueFunctionName)) {
				dependencies.add(uniqueFunctionName, location);
			} else {
				dependencies.add(referencedElement.toUpperCase(), location);
			}
		}
	}

	/** Processes all static method calls. */
	private void processStaticMethodCalls(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment) {
		for (List<IToken> match : STATIC_METHOD_CALL_PATTERN.matchAll(tokens)) {
			IToken classNameToken = null;
			// CALL, METHOD and the parentheses are neither identifiers nor literals, so the first
			// match is always the class name before "=>". The method name is not used.
			for (IToken token : match) {
				if (token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL
						|| token.getType() == ETokenType.IDENTIFIER) {
					classNameToken = token;
					break;
				}
			}

			// The pattern requires an identifier or literal before "=>", so a class name token is
			// always found.
			CCSMAssert.isNotNull(classNameToken);
			processTypeReference(typeLookupEnvironment, classNameToken, getReferencedElementName(classNameToken));
		}
	}

	/** Processes all <code>TYPE REF TO</code> constructs. */
	private void processClassReferences(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment) {
		for (List<IToken> match : CLASS_REFERENCE_PATTERN.matchAll(tokens)) {
			// The last token of the match is the IDENTIFIER naming the referenced class or
			// interface.
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			processTypeReference(typeLookupEnvironment, token, targetName);
		}
	}

	/** Processes all inheritance statements. */
	private void processInheritance(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment) {
		for (List<IToken> match : INHERITANCE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			processTypeReference(typeLookupEnvironment, token, targetName);
		}
	}

	/** Process a generic type reference. */
	private void processTypeReference(ITypeLookupEnvironment typeLookupEnvironment, IToken token, String targetName) {
		// A class takes precedence over an interface of the same name. If neither is known, the
		// upper-cased name is used.
		UniqueAbapElementName className = new UniqueAbapElementName(targetName, EAbapObjectType.CLAS);
		UniqueAbapElementName interfaceName = new UniqueAbapElementName(targetName, EAbapObjectType.INTF);

		TextRegionLocation location = createLocation(uniformPath, token);
		if (typeLookupEnvironment.isKnownType(className.getUniqueName())) {
			dependencies.add(className.getUniqueName(), location);
		} else if (typeLookupEnvironment.isKnownType(interfaceName.getUniqueName())) {
			dependencies.add(interfaceName.getUniqueName(), location);
		} else {
			// fall back to the plain upper-cased name if unrecognized
			dependencies.add(targetName.toUpperCase(), location);
		}
	}

	/**
	 * Returns the name of the referenced element by a token. If the token is a literal, the surrounding high commas of
	 * the literal are stripped.
	 */
	private static String getReferencedElementName(IToken token) {
		String elementName = token.getText();
		// Literals shorter than two characters are returned unchanged. Otherwise both quote
		// characters are removed and padding is trimmed, e.g. "' z_fm '" gives "z_fm".
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL && elementName.length() >= 2) {
			return elementName.substring(1, elementName.length() - 1).trim();
		}
		return elementName;
	}

	/** Returns all non-comment tokens. */
	private static List<IToken> getTokens(TokenElementInfo tokenElementInfo) {
		return PredicateUtils.obtainContained(tokenElementInfo.getRawTokens(), new Predicate<IToken>() {
			@Override
			public boolean test(IToken token) {
				return token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT;
			}
		});
	}
}
