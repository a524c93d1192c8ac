package org.solmerio.engine.index.configuration.model;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Enumeration for supported/known external analysis tools.
 */
public enum EAnalysisTool {

	/** Melnevo itself. */
	MELNEVO("Melnevo",
			EAnalysisToolCategory.INTERNAL, true, "http://www.melnevo.com/", ELanguage.values()),

	/** FindBugs support. */
	FINDBUGS("Findbugs", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false, "http://findbugs.sourceforge.net/",
			ELanguage.JAVA),

	/** StyleCop support. */
	STYLECOP("StyleCop",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://stylecop.codeplex.com/",
			ELanguage.CS),

	/** C# Compiler warnings. */
	CS_COMPILER("C# Compiler",
			EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"http://msdn.microsoft.com/en-us/library/ms228296.aspx",
			ELanguage.CS),

	/** FxCop support. */
	FXCOP("FxCop",
			EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx",
			ELanguage.CS, ELanguage.VB),

	/** SpCop support. */
	SPCOP("SpCop",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.spcaf.com/analyzers/spcop/",
			ELanguage.XML),

	/** Clang Static Analyzer support. */
	CLANG("Clang Static Analyzer",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://clang-analyzer.llvm.org/",
			ELanguage.CPP),

	/** PC Lint support. */
	PC_LINT("PC-Lint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://www.gimpel.com/html/pcl.htm", false, ELanguage.CPP),

	/** PyLint Support */
	PYLINT("Pylint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
			false, "http://www.pylint.org/",
			ELanguage.PYTHON),

	/** ABAP Code Inspector */
	CODE_INSPECTOR("Code Inspector",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm",
			true, ELanguage.ABAP),

	/** Java coverage. */
	JACOCO("JaCoCo", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.eclemma.org/jacoco/",
			ELanguage.JAVA, ELanguage.GROOVY),

	/** Java/C++ coverage. */
	COBERTURA("Cobertura", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://cobertura.github.io/cobertura/",
			ELanguage.JAVA, ELanguage.CPP),

	/** C/C++ coverage. */
	GCOV("gcov", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://gcc.gnu.org/onlinedocs/gcc/Gcov.html",
			ELanguage.CPP),

	/** JavaScript/C++ coverage. */
	LCOV("lcov", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://ltp.sourceforge.net/coverage/lcov.php",
			ELanguage.JAVASCRIPT, ELanguage.CPP),

	/** Python coverage */
	COVERAGE_PY("coverage.py (Cobertura format)", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://pypi.python.org/pypi/coverage",
			ELanguage.PYTHON),

	/** Visual Studio coverage support. */
	VISUALSTUDIO_TESTCOVERAGE("Visual Studio Test Coverage",
			EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://msdn.microsoft.com/en-us/vstudio/",
			ELanguage.CS, ELanguage.CPP, ELanguage.VB),

	/** dotCover coverage support. */
	DOT_COVER("dotCover",
			EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://www.jetbrains.com/dotcover/",
			ELanguage.CS),

	/** XR Baboon coverage support. */
	XR_BABOON("XR.Baboon",
			EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://github.com/inorton/XR.Baboon",
			ELanguage.CS),

	/** CTC++ coverage support. */
	CTC_TESTCOVERAGE("CTC Test Coverage", EAnalysisToolCategory.TEST_COVERAGE,
			false, "http://www.testwell.fi/ctcdesc.html",
			ELanguage.CPP),

	/** Bullseye Coverage support. */
	BULLSEYE_TESTCOVERAGE("Bullseye Test Coverage",
			EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.bullseye.com",
			ELanguage.CPP),

	/** SAP Statement Coverage (SCOV) support. */
	SAP_SCOV("SAP SCOV", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm",
			ELanguage.ABAP),

	/** ESLint support. */
	ESLINT("ESLint",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://eslint.org/", false, ELanguage.JAVASCRIPT),

	/** TSLint support. */
	TSLINT("TSLint",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://palantir.github.io/tslint/", false, ELanguage.JAVASCRIPT),

	/** Support for importing custom external findings. */
	CUSTOM("Custom External Findings",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.melnevo.com/", ELanguage.values()),

	/** Support for importing Roslyn external findings. */
	ROSLYN("Roslyn Analyzer Findings",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "https://github.com/dotnet/roslyn",
			ELanguage.CS, ELanguage.VB),

	/** Support for Cppcheck. */
	CPPCHECK("Cppcheck",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://cppcheck.sourceforge.net/",
			ELanguage.CPP),

	/** Support for importing custom external metrics. */
	CUSTOM_METRICS(
			"Custom External Metrics", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.melnevo.com/", ELanguage.values()),

	/** CQSE JavaScript profiler coverage support. */
	PROFILER_COVERAGE(
			"CQSE JavaScript Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.melnevo.com/", ELanguage.JAVASCRIPT),

	/** Oracle PL/SQL hierarchical profiler. */
	PLSQL_HPROF(
			"PL/SQL Hierarchical Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://docs.oracle.com/cd/B28359_01/appdev.111/b28424/adfns_profiler.htm#CHDBHDFE",
			ELanguage.PLSQL),

	/** Absint Astrée support. */
	ASTREE("Absint Astrée",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.absint.com/astree/index.htm",
			ELanguage.CPP),
	/** Matlab Simulink Model Advisor support. */
	MODEL_ADVISOR(
			"Model Advisor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://de.mathworks.com/help/simulink/ug/select-and-run-model-advisor-checks.html",
			ELanguage.SIMULINK);

	/**
	 * The tools that import custom external findings.
	 */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = CollectionUtils
			.asHashSet(ROSLYN, CUSTOM);

	/** Human-readable name. */
	private final String name;

	/** Category. */
	private final EAnalysisToolCategory category;

	/** Indicates whether this tool is handled internally. */
	private final boolean internal;

	/** URL for link to information or download page. */
	private final String url;

	/** Indicates whether this is enabled by default. */
	private final boolean enabledByDefault;

	/** Set of supported languages. */
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/** Create a tool. */
	private EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url,
			ELanguage... supportedLanguages) {
		// enabledByDefault is taken from internal, so internal tools such as MELNEVO and
		// STYLECOP start enabled and external ones start disabled. Constants that pass the flag
		// explicitly differ from this: PC_LINT, ESLINT and TSLINT are internal but disabled, and
		// CODE_INSPECTOR is external but enabled.
		this(name, category, internal, url, internal, supportedLanguages);
	}

	/** Create a tool. */
	private EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url,
			boolean enabledByDefault,
			ELanguage... supportedLanguages) {
		this.name = name;
		this.category = category;
		this.internal = internal;
		this.url = url;
		this.enabledByDefault = enabledByDefault;
		// The EnumSet drops duplicate languages. Passing ELanguage.values() (MELNEVO, CUSTOM,
		// CUSTOM_METRICS) makes a tool support every language. Passing no languages leaves the set
		// empty, and supportsOneOf is then always false.
		this.supportedLanguages.addAll(Arrays.asList(supportedLanguages));
	}

	/** Returns the human-readable name. */
	public String getName() {
		return name;
	}

	/** Returns the URL. */
	public String getUrl() {
		return url;
	}

	/** Returns the category. */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/** Indicates whether this tool is handled internally. */
	public boolean isInternal() {
		// This flag does not follow the category. STYLECOP is internal yet categorized as
		// STATIC_SOURCE_CODE_ANALYSIS, and only MELNEVO uses the INTERNAL category.
		return internal;
	}

	/**
	 * Indicates whether this analysis tool supports at least one of the given
	 * languages.
	 */
	public boolean supportsOneOf(Collection<ELanguage> languages) {
		// An empty collection yields false. The loop stops at the first supported language.
		for (ELanguage language : languages) {
			if (supportedLanguages.contains(language)) {
				return true;
			}
		}
		return false;
	}

	/** Returns a set of all tools that support the given language. */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {
		HashSet<EAnalysisTool> result = new HashSet<>();
		for (EAnalysisTool tool : values()) {
			// The single language is wrapped in a set so supportsOneOf can be reused. For
			// ELanguage.PYTHON the result is PYLINT, COVERAGE_PY, MELNEVO, CUSTOM and
			// CUSTOM_METRICS.
			if (tool.supportsOneOf(CollectionUtils.asHashSet(language))) {
				result.add(tool);
			}
		}
		// Each call returns a new HashSet with no defined iteration order.
		return result;
	}

	/** Indicates whether this is enabled by default. */
	public boolean isEnabledByDefault() {
		// This differs from isInternal only for constants built with the explicit enabledByDefault
		// flag.
		return enabledByDefault;
	}

}
