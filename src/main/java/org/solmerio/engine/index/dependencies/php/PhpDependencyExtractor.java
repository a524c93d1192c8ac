package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts the dependencies of a PHP file: each (possibly qualified) name that
 * resolves, through the file's "use" imports or its namespace, to a type that
 * {@link PhpTypeExtractor} found (or to any type, if third-party dependencies are
 * included). The dependencies belong to the first type the file declares, or to the
 * file itself if it declares none.
 */
public class PhpDependencyExtractor extends DependencyExtractorBase {

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		List<IToken> tokens = getFilteredTokens(tokenElementInfo);
		String content = tokenElementInfo.getText();
		List<String> ownTypes = PhpTypeExtractor.extractTypeNames(tokens, content);
		Map<String, String> imports = new HashMap<>();
		String namespacePrefix = "";
		int braceDepth = 0;
		ListMap<String, TextRegionLocation> dependencies = new ListMap<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType previousType = i > 0 ? tokens.get(i - 1).getType() : null;
			if (token.getType() == ETokenType.LBRACE) {
				braceDepth++;
			} else if (token.getType() == ETokenType.RBRACE) {
				braceDepth--;
			}
			// variables, members, functions, import aliases and the "<?php" tag are no references
			if (token.getType() != ETokenType.IDENTIFIER || token.getText().startsWith("$")
					|| previousType == ETokenType.ARROW || previousType == ETokenType.SCOPE
					|| previousType == ETokenType.FUNCTION || previousType == ETokenType.AS
					|| previousType == ETokenType.QUESTION) {
				continue;
			}
			int end = PhpTypeExtractor.getQualifiedNameEnd(tokens, i, content);
			String name = PhpTypeExtractor.readQualifiedName(tokens, i, content);
			if (previousType == ETokenType.NAMESPACE) {
				namespacePrefix = PhpTypeExtractor.getNamespacePrefix(tokens, i - 1, content);
				i = end;
				continue;
			}
			// only "use" outside of braces imports, inside a class it names a trait
			boolean isImport = previousType == ETokenType.USE && braceDepth == 0;
			String type = resolve(name, isImport || PhpTypeExtractor.isFullyQualified(token, content), imports,
					namespacePrefix);
			if (isImport) {
				boolean hasAlias = end + 2 < tokens.size() && tokens.get(end + 1).getType() == ETokenType.AS;
				imports.put(hasAlias ? tokens.get(end + 2).getText() : tokens.get(end).getText(), name);
			}
			if (!ownTypes.contains(type)
					&& (includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(type))) {
				dependencies.add(type, createLocation(uniformPath, tokens.subList(i, end + 1)));
			}
			i = end;
		}
		String ownType = ownTypes.isEmpty() ? uniformPath : ownTypes.get(0);
		return Collections.singletonList(new TypeDependencies(ownType, dependencies));
	}

	/**
	 * Resolves the given name: a fully qualified name stands as it is, a name whose first
	 * part was imported continues the import, and any other name lies in the namespace.
	 */
	private static String resolve(String name, boolean fullyQualified, Map<String, String> imports,
			String namespacePrefix) {
		if (fullyQualified) {
			return name;
		}
		int separatorIndex = name.indexOf(PhpTypeExtractor.NAMESPACE_SEPARATOR);
		String firstPart = separatorIndex < 0 ? name : name.substring(0, separatorIndex);
		String imported = imports.get(firstPart);
		if (imported != null) {
			return imported + name.substring(firstPart.length());
		}
		return namespacePrefix + name;
	}
}
