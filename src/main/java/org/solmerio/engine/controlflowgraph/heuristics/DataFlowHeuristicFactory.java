package org.solmerio.engine.controlflowgraph.heuristics;

import java.util.EnumSet;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Tells the languages for which control flow graphs and their read/write heuristics are built.
 */
public class DataFlowHeuristicFactory {

	/** The languages with data flow support. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS,
			ELanguage.ABAP);

	/** Returns whether data flow analysis supports the given language. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}
}
