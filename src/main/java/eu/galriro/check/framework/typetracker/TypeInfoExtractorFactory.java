package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Creates the extractors of declared variables of the languages.
 */
public class TypeInfoExtractorFactory {

	/** Returns whether the language has an extractor. */
	public static boolean supportsLanguage(ELanguage language) {
		return ShallowParserFactory.supportsLanguage(language);
	}

	/** Returns the extractor of the language for the entities of a file. */
	public static ITypeInfoExtractor getTypeInfoExtractor(ELanguage language, List<ShallowEntity> entities,
			ILogger logger) {
		if (language == ELanguage.ABAP) {
			return new AbapTypeInfoExtractor();
		}
		return new CLikeTypeInfoExtractor();
	}
}
