/*
 * Chooses the shallow parser for a language. createParser first asks supportsLanguage, then tests
 * a few languages one by one, and gives every other accepted language a BraceShallowParser built
 * with that language.
 */
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.languages.AbapShallowParser;
import eu.galriro.check.framework.shallowparser.languages.BraceShallowParser;
import eu.galriro.check.framework.shallowparser.languages.MagikShallowParser;
import eu.galriro.check.framework.shallowparser.languages.PythonShallowParser;
import eu.galriro.check.framework.shallowparser.languages.VbShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;

/**
 * Creates the shallow parsers of the languages that have one.
 */
public class ShallowParserFactory {

	/** Returns whether the language has a shallow parser. */
	public static boolean supportsLanguage(ELanguage language) {
		// A null language yields false, so createParser throws a ShallowParserException for null.
		return language != null && (language.isCLike() || language == ELanguage.ABAP || language == ELanguage.PYTHON
				|| language == ELanguage.VB || language == ELanguage.MAGIK);
	}

	/** Creates the shallow parser of the given language. */
	public static IShallowParser createParser(ELanguage language) throws ShallowParserException {
		// This guard keeps unsupported languages from reaching the brace-parser fallback at the
		// end.
		if (!supportsLanguage(language)) {
			throw new ShallowParserException("No shallow parser for language " + language);
		}
		if (language == ELanguage.ABAP) {
			return new AbapShallowParser();
		}
		if (language == ELanguage.VB) {
			return new VbShallowParser();
		}
		if (language == ELanguage.MAGIK) {
			return new MagikShallowParser();
		}
		if (language == ELanguage.PYTHON) {
			return new PythonShallowParser();
		}
		// This check must stay before the fallback, or C# would get the brace parser.
		if (language == ELanguage.CS) {
			return new CsShallowParser();
		}
		// Only languages that isCLike accepts and no check above matched reach this line.
		return new BraceShallowParser(language);
	}
}
