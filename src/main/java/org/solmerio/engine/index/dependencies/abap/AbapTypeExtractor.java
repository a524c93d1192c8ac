package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Extractor for types offered by ABAP elements. */
public class AbapTypeExtractor extends TypeExtractorBase {

	/**
	 * Extracts the type from the element name as well as all functions defined within the element. The former makes
	 * sure that classes as well as PROG and MODP elements are detected. The latter use the fully qualified function
	 * names to also correctly detect function modules.
	 */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		// The set drops duplicates, e.g. the same function name given in different case.
		Set<String> result = new HashSet<>();
		// The element's own name is always offered, even when the content holds no functions.
		result.add(AbapCoreUtils.createElementNameFromPath(uniformPath).getUniqueName());

		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.ABAP);
		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(ELanguage.ABAP).parseTopLevel(tokens);
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			// skip everything that does not start with FUNCTION, e.g. methods of classes
			if (method.includedTokens().get(0).getType() != ETokenType.FUNCTION) {
				continue;
			}
			// This uses the same identifier form as the dependency extractor uses for CALL
			// FUNCTION, so calls and definitions resolve to the same type.
			result.add(createUniqueFunctionIdentifier(method.getName()));
		}

		// The names are sorted so the result order does not depend on hash set iteration.
		return toTypes(CollectionUtils.sort(result));
	}

	/**
	 * Returns a unique function identifier. Function names need to be handled specially as they belong to the overall
	 * ABAP namespace and not the namespace of the respective program. We use the "@function" suffix to mark function
	 * names. Furthermore, function names are not case sensitive and thus this method uppercases the name.
	 */
	public static String createUniqueFunctionIdentifier(String functionName) {
		// For example, "z_calc" gives "Z_CALC@function". The suffix keeps function types apart
		// from element names.
		return functionName.toUpperCase() + "@function";
	}
}
