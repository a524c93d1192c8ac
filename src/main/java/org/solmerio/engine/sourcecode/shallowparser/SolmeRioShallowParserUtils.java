package org.solmerio.engine.sourcecode.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Utility methods for using the shallow parsers in the engine.
 */
public class SolmeRioShallowParserUtils {

	/** Creates the shallow parser of the language. */
	public static IShallowParser createParser(ELanguage language) throws SolmeRioException {
		try {
			return ShallowParserFactory.createParser(language);
		} catch (ShallowParserException e) {
			throw new SolmeRioException(e);
		}
	}
}
