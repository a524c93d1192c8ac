package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extracts the classes, interfaces and traits declared in a PHP file, named with
 * their namespace as in PHP: "Vendor\Package\Name".
 */
public class PhpTypeExtractor extends TypeExtractorBase {

	/** The namespace separator of PHP. */
	public static final String NAMESPACE_SEPARATOR = "\\";

	/** {@inheritDoc} */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) {
		List<IToken> tokens = CollectionUtils.filter(ScannerUtils.getTokens(content, ELanguage.PHP, uniformPath),
				token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT);
		return toTypes(extractTypeNames(tokens, content));
	}

	/** Returns the fully qualified names of the types declared in the given tokens of the content. */
	public static List<String> extractTypeNames(List<IToken> tokens, String content) {
		List<String> typeNames = new ArrayList<>();
		String namespacePrefix = "";
		for (int i = 0; i < tokens.size() - 1; i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.NAMESPACE) {
				namespacePrefix = getNamespacePrefix(tokens, i, content);
			} else if (isTypeKeyword(token) && tokens.get(i + 1).getType() == ETokenType.IDENTIFIER) {
				typeNames.add(namespacePrefix + tokens.get(i + 1).getText());
			}
		}
		return typeNames;
	}

	/**
	 * Returns the prefix ("A\B\", or empty for the global namespace) of the names declared
	 * after the namespace keyword at the given index.
	 */
	public static String getNamespacePrefix(List<IToken> tokens, int index, String content) {
		if (index + 1 >= tokens.size() || tokens.get(index + 1).getType() != ETokenType.IDENTIFIER) {
			return "";
		}
		return readQualifiedName(tokens, index + 1, content) + NAMESPACE_SEPARATOR;
	}

	/** Returns whether the token starts a class, interface or trait declaration. */
	private static boolean isTypeKeyword(IToken token) {
		return token.getType() == ETokenType.CLASS || token.getType() == ETokenType.INTERFACE
				|| (token.getType() == ETokenType.IDENTIFIER && "trait".equalsIgnoreCase(token.getText()));
	}

	/**
	 * Returns the index of the last token of the qualified name that starts at the given
	 * index. The scanner drops the separators, so two identifiers belong to one name when
	 * exactly a separator lies between them in the content.
	 */
	public static int getQualifiedNameEnd(List<IToken> tokens, int index, String content) {
		int end = index;
		while (end + 1 < tokens.size() && tokens.get(end + 1).getType() == ETokenType.IDENTIFIER
				&& tokens.get(end + 1).getOffset() == tokens.get(end).getEndOffset() + 2
				&& content.startsWith(NAMESPACE_SEPARATOR, tokens.get(end).getEndOffset() + 1)) {
			end++;
		}
		return end;
	}

	/** Returns the qualified name that starts at the given index, e.g. "A\B". */
	public static String readQualifiedName(List<IToken> tokens, int index, String content) {
		List<String> parts = new ArrayList<>();
		for (IToken token : tokens.subList(index, getQualifiedNameEnd(tokens, index, content) + 1)) {
			parts.add(token.getText());
		}
		return String.join(NAMESPACE_SEPARATOR, parts);
	}

	/** Returns whether a separator directly precedes the token, which makes its name fully qualified. */
	public static boolean isFullyQualified(IToken token, String content) {
		return token.getOffset() > 0 && content.startsWith(NAMESPACE_SEPARATOR, token.getOffset() - 1);
	}
}
