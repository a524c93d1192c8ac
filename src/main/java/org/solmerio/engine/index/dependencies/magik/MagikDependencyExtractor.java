package org.solmerio.engine.index.dependencies.magik;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts dependencies from Magik code.
 * 
 * We search for calls (token sequence "<identifier>("). If the call is a method
 * call (preceded by "<identifier>."), a call of new() adds a dependency to the
 * receiver type, otherwise the target type is looked up by the method name and
 * only used if it is unique. Calls that are not method calls add a dependency to
 * the procedure of that name, if it is known.
 * 
 * In addition, we look at the type definition procedures (e.g.
 * "def_slotted_exemplar(:foo, {...}, {...})"). We add a dependency from the
 * defined type to any identifier referenced in the relevant parameter.
 */
public class MagikDependencyExtractor extends DependencyExtractorBase {

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws SolmeRioException {

		// Maps each source type to its target types and their locations, so every source type
		// yields exactly one TypeDependencies entry.
		Map<String, ListMap<String, TextRegionLocation>> dependencies = new HashMap<>();

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				tokenElementInfo.getRawShallowEntities(), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			extractDependenciesFromStatement(statement, dependencies);
		}

		List<TypeDependencies> result = new ArrayList<TypeDependencies>();
		for (Map.Entry<String, ListMap<String, TextRegionLocation>> entry : dependencies
				.entrySet()) {
			result.add(new TypeDependencies(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	/** Extracts dependencies from the given statement into the {@code dependencies} map. */
	private void extractDependenciesFromStatement(ShallowEntity statement,
			Map<String, ListMap<String, TextRegionLocation>> dependencies) throws SolmeRioException {
		// Comment and end-of-line tokens are dropped, so the token patterns below also match when
		// a call or definition spans lines or contains comments.
		List<IToken> tokens = MagikTypeExtractor.clearTokens(statement.ownStartTokens());

		// The bound keeps i + 1 in range for the two-token call check. The four-token type
		// definition check is only made where i + 3 is in range.
		for (int i = 0; i < tokens.size() - 1; ++i) {
			// A type definition takes precedence over call handling at this index. The loop still
			// visits the later indices, so calls inside its arguments are examined too.
			if (i < tokens.size() - 3 && MagikTypeExtractor.isTypeDefinitionAt(tokens, i)) {
				extractDependenciesFromTypeDefinition(tokens, i, dependencies);
			} else {
				extractDependenciesFromMethodCall(statement, dependencies, tokens, i);
			}

		}

	}

	/**
	 * Extracts dependencies from a method call at the given index. Note that whether we
	 * identify a method call at a given position is only based on the token sequence.
	 */
	private void extractDependenciesFromMethodCall(ShallowEntity statement,
			Map<String, ListMap<String, TextRegionLocation>> dependencies, List<IToken> tokens, int startIndex)
					throws SolmeRioException {
		String impliedTargetType = determineImpliedTargetType(tokens, startIndex);
		if (impliedTargetType == null) {
			// no dependency
			return;
		}

		// Calls are only attributed to a type when they lie inside a "method" definition. Calls
		// outside one, and calls to the surrounding type itself, are dropped.
		String currentType = determineSurroundingTypeForStatement(statement);
		if (currentType == null || currentType.equals(impliedTargetType)) {
			// no dependency
			return;
		}

		// Every occurrence adds its own location, so repeated calls to the same target are kept
		// separately.
		dependencies.computeIfAbsent(currentType, x -> new ListMap<>()).add(
				impliedTargetType, createLocation(uniformPath, tokens.get(startIndex)));
	}

	/** Tries to determine a target type from a call at the given index by looking at the structure. */
	private String determineImpliedTargetType(List<IToken> tokens, int index) throws SolmeRioException {
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, index, ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
			// no method call
			return null;
		}

		String methodName = tokens.get(index).getText();

		// The index >= 2 check guards the lookback. A call counts as a method call only when an
		// identifier and a dot come directly before the name.
		boolean isMethodCall = index >= 2
				&& TokenStreamUtils.hasTokenTypeSequence(tokens, index - 2, ETokenType.IDENTIFIER, ETokenType.DOT);

		if (isMethodCall) {
			// For "foo.new(" the receiver "foo" is taken as the target without any lookup.
			if ("new".equals(methodName)) {
				return tokens.get(index - 2).getText();
			}
			return determineTypeFromMethodCall(methodName, typeLookupEnvironment);
		}

		// A plain call can only target a procedure. For "bar(" this looks up "proc:bar", the name
		// MagikTypeExtractor registers for procedures.
		String procedureType = MagikTypeExtractor.PROCEDURE_PREFIX + methodName;
		if (typeLookupEnvironment.isKnownType(procedureType)) {
			return procedureType;
		}
		return null;
	}

	/**
	 * Determines the surrounding type from the closest enclosing method definition. If no
	 * enclosing method is found, returns {@code null}.
	 */
	private static String determineSurroundingTypeForStatement(ShallowEntity statement) {
		ShallowEntity parent = statement.getParent();
		while (parent != null) {
			// Method entities of other subtypes are passed over, and the search continues with
			// their parents.
			if (parent.getType() == EShallowEntityType.METHOD
					&& ("method".equals(parent.getSubtype()))) {
				return extractTypeNameFromMethod(parent);
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Extracts a type name from a method definition. The type name is taken as the token
	 * following the first method keyword or identifier. Some complex definitions are not
	 * supported.
	 */
	private static String extractTypeNameFromMethod(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		// The type name is the token directly after the first METHOD or IDENTIFIER token.
		int index = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.METHOD, ETokenType.IDENTIFIER);
		if (index != -1) {
			return tokens.get(index + 1).getText();
		}
		return null;
	}

	/** Determines the implied target type of method call. If not unique, we return null. */
	private static String determineTypeFromMethodCall(String methodName,
			ITypeLookupEnvironment typeLookupEnvironment) throws SolmeRioException {

		// The result is copied so that removeAll below works on a local set.
		Set<String> externalTypes = new HashSet<>(MagikExternalMethodTypeManager
				.getInstance().getTypesForMethod(methodName));
		Set<String> types = typeLookupEnvironment.getTypesForMethod(methodName);

		// Afterwards this holds only the external types that the lookup environment does not
		// already report for this method.
		externalTypes.removeAll(types);

		// if the method is implemented by more than one type or also by other external types, the target is ambiguous
		if (types.size() != 1 || !externalTypes.isEmpty()) {
			return null;
		}

		// At this point types holds exactly one element.
		return CollectionUtils.getAny(types);
	}

	/**
	 * Extracts dependencies from a type definition of the form:
	 * 
	 * <procedure> ( : <name> , ... { <super-types> } ... )
	 * 
	 * where only the created type <name> and the identifiers in the relevant parameter
	 * are used.
	 */
	private void extractDependenciesFromTypeDefinition(List<IToken> tokens, int startIndex,
			Map<String, ListMap<String, TextRegionLocation>> dependencies) {
		String creationMethodName = tokens.get(startIndex).getText();
		// The isTypeDefinitionAt pattern puts the created name right after the colon. For
		// "def_slotted_exemplar(:foo, ...)" this is "foo".
		String createdType = tokens.get(startIndex + 3).getText();

		int index = TokenStreamUtils.firstTokenOfType(tokens, startIndex, ETokenType.LPAREN);
		int end = TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LPAREN, ETokenType.RPAREN);
		if (end <= index) {
			// if we do not find the closing paren, we ignore this
			return;
		}

		// This always holds, because isTypeDefinitionAt already required the name to be a key of
		// this map.
		CCSMAssert.isTrue(MagikTypeExtractor.TYPE_DEFINING_PROCEDURES.containsKey(creationMethodName),
				"Missing creation method name: " + creationMethodName);

		int parameterIndex = MagikTypeExtractor.TYPE_DEFINING_PROCEDURES.get(creationMethodName);

		// Arguments are split only at commas outside braces. "(:foo, {...}, {a, b})" gives three
		// parts, and index 2 is "{a, b}".
		List<List<IToken>> parts = TokenStreamUtils.splitWithNesting(tokens.subList(index + 1, end - 1),
				ETokenType.COMMA, ETokenType.LBRACE, ETokenType.RBRACE);
		if (parts.size() <= parameterIndex) {
			// the argument we need is not there, so we ignore this
			return;
		}
		// Each identifier in the chosen argument becomes a target as it stands, with no check
		// against known types.
		for (IToken token : parts.get(parameterIndex)) {
			if (token.getType() == ETokenType.IDENTIFIER) {
				String targetType = token.getText();
				dependencies.computeIfAbsent(createdType, x -> new ListMap<>()).add(targetType,
						createLocation(uniformPath, token));
			}
		}
	}

}
