package org.solmerio.engine.index.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/** Constants for index based analyses. */
public class IndexBasedAnalysisConstants {

	/**
	 * List of {@link ELanguage}s, indicating which languages are supported by
	 * the index based analysis.
	 */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP, ELanguage.ADA, ELanguage.COBOL,
			ELanguage.CPP, ELanguage.CS, ELanguage.DELPHI, ELanguage.HANA_VIEW, ELanguage.FORTRAN, ELanguage.GROOVY,
			ELanguage.IEC61131, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.LINE, ELanguage.MAGIK, ELanguage.MATLAB,
			ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS, ELanguage.OPEN_CL, ELanguage.OSCRIPT, ELanguage.PHP,
			ELanguage.PLSQL, ELanguage.PYTHON, ELanguage.RUST, ELanguage.SIMULINK, ELanguage.SQLSCRIPT, ELanguage.VB,
			ELanguage.XML, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.GOSU, ELanguage.KOTLIN);

	/** Set of languages that should not count as code files. */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS,
			ELanguage.SIMULINK);

	/**
	 * Returns <code>true</code> if one of the given languages is a real code
	 * language.
	 */
	public static boolean containsCodeLanguage(Collection<ELanguage> languages) {
		// This returns true on the first language not in NON_CODE_LANGUAGES. An empty collection
		// gives false, and languages outside SUPPORTED_LANGUAGES also count as code here.
		for (ELanguage language : languages) {
			if (!NON_CODE_LANGUAGES.contains(language)) {
				return true;
			}
		}
		return false;
	}
}
