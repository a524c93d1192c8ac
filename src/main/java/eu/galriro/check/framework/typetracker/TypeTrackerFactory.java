package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Creates the type trackers of the languages.
 */
public class TypeTrackerFactory {

	/** Returns whether the language has a type tracker. */
	public static boolean supportsLanguage(ELanguage language) {
		return TypeInfoExtractorFactory.supportsLanguage(language);
	}

	/** Creates the type tracker of the language. */
	public static ITypeTracker createTypeTracker(ELanguage language) {
		return new TypeTracker(TypeInfoExtractorFactory.getTypeInfoExtractor(language, null, null));
	}
}
