package org.solmerio.engine.java.library;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for the names of Java classes. */
public class JavaLibrary {

	private JavaLibrary() {
		// no instances
	}

	/**
	 * Returns the fully qualified name of the class of a Java file: the package
	 * declared in the content, followed by the file name without extension.
	 */
	public static String getFQClassName(String uniformPath, String content) {
		String className = StringUtils.removeLastPart(UniformPathUtils.getElementName(uniformPath), '.');
		String packageName = getPackageName(content);
		if (StringUtils.isEmpty(packageName)) {
			return className;
		}
		return packageName + "." + className;
	}

	/** Returns the package declared in the content, or the empty string if none. */
	public static String getPackageName(String content) {
		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.JAVA);
		StringBuilder packageName = new StringBuilder();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.PACKAGE) {
				continue;
			}
			for (int j = i + 1; j < tokens.size() && tokens.get(j).getType() != ETokenType.SEMICOLON; j++) {
				packageName.append(tokens.get(j).getText());
			}
			break;
		}
		return packageName.toString();
	}
}
