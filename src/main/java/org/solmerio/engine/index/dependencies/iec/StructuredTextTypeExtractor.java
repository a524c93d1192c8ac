package org.solmerio.engine.index.dependencies.iec;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;

/**
 * Extracts the types of a StructuredText file: the names of its programs,
 * function blocks and functions (the units that {@link StructuredTextDependencyExtractor}
 * resolves and registers variable writes for).
 */
public class StructuredTextTypeExtractor extends TypeExtractorBase {

	/** The keywords that start a type declaration. */
	private static final EnumSet<ETokenType> TYPE_KEYWORDS = EnumSet.of(ETokenType.PROGRAM,
			ETokenType.FUNCTION_BLOCK, ETokenType.FUNCTION);

	/** {@inheritDoc} */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) {
		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.IEC61131, uniformPath);
		List<String> typeNames = new ArrayList<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (TYPE_KEYWORDS.contains(tokens.get(i).getType()) && tokens.get(i + 1).getType().isIdentifier()) {
				typeNames.add(tokens.get(i + 1).getText());
			}
		}
		return toTypes(typeNames);
	}
}
