package org.solmerio.engine.index.configuration.model;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Defines all static analysis tools that may be used.
 */
public enum EAnalysisTool {

	/** MelneVo */
	MELNEVO("Melnevo", EAnalysisToolCategory.INTERNAL, true, "http://www.tool-vendor.example/", ELanguage.values()),

	/** FindBugs */
	FINDBUGS("Findbugs", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://findbugs.sourceforge.net/", ELanguage.JAVA),

	/** StyleCop */
	STYLECOP("StyleCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://stylecop.codeplex.com/", ELanguage.CS), CS_COMPILER(
					"C# Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
					"http://msdn.microsoft.com/en-us/library/ms228296.aspx", ELanguage.CS),

	/** FxCop / Code Analysis for VB */
	FXCOP("FxCop", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx", ELanguage.CS,
			ELanguage.VB),

	/** SpCop */
	SPCOP("SpCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.spcaf.com/analyzers/spcop/", ELanguage.XML),

	/** Clang Static Analyzer (Source code analyzer for many platforms). */
	CLANG("Clang Static Analyzer", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
			false, "http://clang-analyzer.llvm.org/", ELanguage.CPP),

	/** PC-Lint */
	PC_LINT("PC-Lint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://www.gimpel.com/html/pcl.htm", false, ELanguage.CPP),

	/**
	 * pylint is a static code analysis tool for python.
	 */
	PYLINT("Pylint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.pylint.org/", ELanguage.PYTHON),

	/**
	 * Code Inspector for ABAP.
	 **/
	CODE_INSPECTOR("Code Inspector",
			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm",
			true, ELanguage.ABAP),

	/** JaCoCo */
	JACOCO("JaCoCo", EAnalysisToolCategory.TEST_COVERAGE, false, "http://www.eclemma.org/jacoco/",
			ELanguage.JAVA, ELanguage.GROOVY),

	/** Cobertura code coverage */
	COBERTURA("Cobertura", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://cobertura.github.io/cobertura/", ELanguage.JAVA, ELanguage.CPP),

	/** GCov C/C++ test coverage */
	GCOV("gcov", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://gcc.gnu.org/onlinedocs/gcc/Gcov.html", ELanguage.CPP),

	/** LCov test coverage (front end for Gcov) */
	LCOV("lcov", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://ltp.sourceforge.net/coverage/lcov.php", ELanguage.JAVASCRIPT,
			ELanguage.CPP),

	/** Cobertura code coverage for Python */
	COVERAGE_PY("coverage.py (Cobertura format)", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://pypi.python.org/pypi/coverage", ELanguage.PYTHON),

	/** VisualStudio Test Coverage */
	VISUALSTUDIO_TESTCOVERAGE("Visual Studio Test Coverage",
			EAnalysisToolCategory.TEST_COVERAGE, false, "http://msdn.microsoft.com/en-us/vstudio/",
			ELanguage.CS, ELanguage.CPP, ELanguage.VB),

	/**
	 * dotCover test coverage.
	 */
	DOT_COVER("dotCover",
            EAnalysisToolCategory.TEST_COVERAGE, false, "https://www.jetbrains.com/dotcover/",
            ELanguage.CS),

    /** XR.Baboon's test coverage */
    XR_BABOON("XR.Baboon",
            EAnalysisToolCategory.TEST_COVERAGE, false, "https://github.com/inorton/XR.Baboon",
            ELanguage.CS),

	/** CTC C/C++ test coverage */
	CTC_TESTCOVERAGE("CTC Test Coverage", EAnalysisToolCategory.TEST_COVERAGE,
			false, "http://www.testwell.fi/ctcdesc.html", ELanguage.CPP),

	/** Bullseye test coverage */
	BULLSEYE_TESTCOVERAGE("Bullseye Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.bullseye.com", ELanguage.CPP),

	/** SAP SCOV test coverage */
	SAP_SCOV("SAP SCOV", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm",
			ELanguage.ABAP),

	/** ESLint */
	ESLINT("ESLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://eslint.org/", false, ELanguage.JAVASCRIPT),

	/** TSLint */
	TSLINT("TSLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://palantir.github.io/tslint/", false, ELanguage.JAVASCRIPT),

	/** Custom (and perhaps other) findings. */
	CUSTOM("Custom External Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.tool-vendor.example/", ELanguage.values()),

	/**
	 * Roslyn compiler analyzers.
	 */
	ROSLYN("Roslyn Analyzer Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://github.com/dotnet/roslyn", ELanguage.CS, ELanguage.VB),

	/**
	 * cppcheck.
	 */
	CPPCHECK("Cppcheck", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://cppcheck.sourceforge.net/", ELanguage.CPP),

	/** Custom external metrics. */
	CUSTOM_METRICS("Custom External Metrics", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.tool-vendor.example/", ELanguage.values()),

	/** JavaScript profiler coverage. */
	PROFILER_COVERAGE("Vendor JavaScript Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.tool-vendor.example/", ELanguage.JAVASCRIPT),

	/** Oracle hierarchical profiler output to gather PL/SQL coverage. */
	PLSQL_HPROF("PL/SQL Hierarchical Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://docs.oracle.com/cd/B28359_01/appdev.111/b28424/adfns_profiler.htm#CHDBHDFE",
			ELanguage.PLSQL),

	/** Astree Absint */
	ASTREE("Absint Astrée", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.absint.com/astree/index.htm", ELanguage.CPP),

	/** MathWorks Model Advisor */
	MODEL_ADVISOR("Model Advisor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://de.mathworks.com/help/simulink/ug/select-and-run-model-advisor-checks.html",
			ELanguage.SIMULINK),

	/** Google ClosureCompiler */
	CLOSURE_COMPILER("Closure Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"https://developers.google.com/closure/compiler/", ELanguage.JAVASCRIPT);

	/** Name of tool */
	private final String name;
	/** Category of tool */
	private final EAnalysisToolCategory category;
	/** Whether tool is internal */
	private final boolean internal;
	/** URL to tool */
	private final String url;
	/** Whether the tool is enabled by default */
	private final boolean enabledByDefault;
	/** Supported languages of analysis tool */
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/** Constructor; the tool is enabled by default exactly if it is internal. */
	private EAnalysisTool(String name, EAnalysisToolCategory category,
			boolean internal, String url, ELanguage... supportedLanguages) {
		// Here enabledByDefault mirrors internal, so MELNEVO and STYLECOP are enabled. PC_LINT,
		// ESLINT and TSLINT pass false explicitly and stay disabled although internal.
		// CODE_INSPECTOR passes true, so it is enabled although not internal.
		this(name, category, internal, url, internal, supportedLanguages);
	}

	/** Constructor designating internal state */
	private EAnalysisTool(String name, EAnalysisToolCategory category,
			boolean internal, String url, boolean enabledByDefault, ELanguage... supportedLanguages) {
		this.name = name;
		this.category = category;
		this.internal = internal;
		this.url = url;
		this.enabledByDefault = enabledByDefault;
		// Copying into an EnumSet drops duplicate languages. Tools given ELanguage.values()
		// support every language.
		this.supportedLanguages.addAll(Arrays.asList(supportedLanguages));
	}

	/** Returns name of tool */
	public String getName() {
		return name;
	}

	/** Returns URL to tool. */
	public String getUrl() {
		return url;
	}

	/** Returns category of tool */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/** Returns if tool is internal */
	public boolean isInternal() {
		return internal;
	}

	/** Returns if the tool supports one of the given languages. */
	public boolean supportsOneOf(Collection<ELanguage> languages) {
		// Returns false for an empty collection and stops at the first supported language.
		for (ELanguage language : languages) {
			if (supportedLanguages.contains(language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns all tools that support the given language. Returns an empty set in the
	 * case that no tool supports the provided language.
	 */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {
		// Returns a new set whose iteration order is not defined. For ELanguage.JAVA it holds
		// MELNEVO, CUSTOM and CUSTOM_METRICS (all languages) plus FINDBUGS, JACOCO and
		// COBERTURA.
		HashSet<EAnalysisTool> result = new HashSet<>();
		for (EAnalysisTool tool : values()) {
			if (tool.supportsOneOf(CollectionUtils.asHashSet(language))) {
				result.add(tool);
			}
		}
		return result;
	}

	/** Set with all tools that analyze custom findings. */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS;

	/** Returns whether the tool is enabled by default. */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}

	static {
		// Runs after all enum constants are constructed, so they can be referenced here.
		// CUSTOM_METRICS is not part of this set.
		CUSTOM_FINDINGS_TOOLS = CollectionUtils.asHashSet(EAnalysisTool.ROSLYN, EAnalysisTool.CUSTOM);
	}
}
