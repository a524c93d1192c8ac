/*
 * Maps a scanner language, and for two of the calls the file's uniform path, to the objects used
 * in dependency analysis: type extractors, method type extractors, dependency extractors, file
 * dependency filtering strategies and project module analyzers. Each create method switches on the
 * language and returns a new instance on every call. The type and dependency extractor switches
 * mirror each other, and both treat a LINE file whose element name is module.def as a magik
 * module. Languages without a match get a fake type extractor or an empty dependency extractor,
 * while method type extraction returns null. isProjectModule passes a path through every
 * registered project module analyzer.
 */
package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.dependencies.abap.AbapDependencyExtractor;
import org.solmerio.engine.index.dependencies.abap.AbapTypeExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppDependencyExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppTypeExtractor;
import org.solmerio.engine.index.dependencies.cs.CsDependencyExtractor;
import org.solmerio.engine.index.dependencies.cs.CsTypeExtractor;
import org.solmerio.engine.index.dependencies.cs.VisualStudioProjectModuleAnalyzer;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewDependencyExtractor;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewTypeExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextDependencyExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextTypeExtractor;
import org.solmerio.engine.index.dependencies.java.JavaDependencyExtractor;
import org.solmerio.engine.index.dependencies.java.JavaTypeExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptDependencyExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptTypeExtractor;
import org.solmerio.engine.index.dependencies.magik.MagikDependencyExtractor;
import org.solmerio.engine.index.dependencies.magik.MagikMethodTypeExtractor;
import org.solmerio.engine.index.dependencies.magik.MagikTypeExtractor;
import org.solmerio.engine.index.dependencies.magik_module.MagikModuleDependencyExtractor;
import org.solmerio.engine.index.dependencies.magik_module.MagikModuleTypeExtractor;
import org.solmerio.engine.index.dependencies.matlab.MatlabDependencyExtractor;
import org.solmerio.engine.index.dependencies.matlab.MatlabTypeExtractor;
import org.solmerio.engine.index.dependencies.php.PhpDependencyExtractor;
import org.solmerio.engine.index.dependencies.php.PhpTypeExtractor;
import org.solmerio.engine.index.dependencies.python.PythonDependencyExtractor;
import org.solmerio.engine.index.dependencies.python.PythonTypeExtractor;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Factory for the {@link IDependencyExtractor}, {@link ITypeExtractor},
 * {@link IFileDependencyFilteringStrategy}, and {@link IProjectModuleAnalyzer}.
 */
public class DependencyAnalysisFactory {

	/**
	 * Only these languages get the nearest-neighbor strategy from
	 * createTypeDependencyMappingStrategy; every other language gets the default strategy.
	 */
	private static final EnumSet<ELanguage> NEAREST_NEIGHBOR_FILTERING_STRATEGY_LANGUAGES = EnumSet.of(ELanguage.CPP,
			ELanguage.JAVA);

	/** Name of the magik module file (with file extension). */
	private static final String MAGIK_MODULE_NAME = "module.def";

	/** The available project module analyzers. */
	private static final UnmodifiableSet<IProjectModuleAnalyzer> PROJECT_MODULE_ANALYZERS = CollectionUtils
			.asUnmodifiableHashSet(new VisualStudioProjectModuleAnalyzer());

	// prevent instantiation
	private DependencyAnalysisFactory() {
		// empty
	}

	/** Creates a {@link ITypeExtractor} for the given {@link ELanguage}. */
	public static ITypeExtractor createTypeExtractor(ELanguage language, String uniformPath) {

		switch (language) {
		case JAVA:
			return new JavaTypeExtractor();
		case CS:
			return new CsTypeExtractor();
		case ABAP:
			return new AbapTypeExtractor();
		case LINE:
			// The element name that UniformPathUtils takes from the path is compared ignoring
			// case, so "Module.DEF" also matches; any other LINE file breaks out and gets the fake
			// extractor.
			if (MAGIK_MODULE_NAME.equalsIgnoreCase(UniformPathUtils.getElementName(uniformPath))) {
				return new MagikModuleTypeExtractor();
			}
			break;
		case CPP:
			return new CppTypeExtractor();
		case JAVASCRIPT:
			return new JavascriptTypeExtractor();
		case MAGIK:
			return new MagikTypeExtractor();
		case MATLAB:
			return new MatlabTypeExtractor();
		case PHP:
			return new PhpTypeExtractor();
		case HANA_VIEW:
			return new HanaViewTypeExtractor();
		case IEC61131:
			return new StructuredTextTypeExtractor();
		case PYTHON:
			return new PythonTypeExtractor();
		default:
			break;
		}
		// Reached for unlisted languages and for LINE files that are not the magik module file, so
		// this method never returns null.
		return new FakeTypeExtractor();
	}

	/** Creates a {@link IMethodTypeExtractor} for the given {@link ELanguage}. */
	public static IMethodTypeExtractor createMethodTypeExtractor(ELanguage language) {
		switch (language) {
		case MAGIK:
			return new MagikMethodTypeExtractor();
		default:
			// MAGIK is the only language with a method type extractor, so callers must handle a
			// null result for every other language.
			return null;
		}
	}

	/** Creates a {@link IDependencyExtractor} for the given {@link ELanguage}. */
	public static IDependencyExtractor createDependencyExtractor(ELanguage language, String uniformPath) {

		switch (language) {
		case JAVA:
			return new JavaDependencyExtractor();
		case CS:
			return new CsDependencyExtractor();
		case ABAP:
			return new AbapDependencyExtractor();
		case LINE:
			// This file-name check must match the one in createTypeExtractor, so that a module
			// file gets the magik module type extractor and the magik module dependency extractor
			// together.
			if (MAGIK_MODULE_NAME.equalsIgnoreCase(UniformPathUtils.getElementName(uniformPath))) {
				return new MagikModuleDependencyExtractor();
			}
			break;
		case CPP:
			return new CppDependencyExtractor();
		case JAVASCRIPT:
			return new JavascriptDependencyExtractor();
		case MAGIK:
			return new MagikDependencyExtractor();
		case MATLAB:
			return new MatlabDependencyExtractor();
		case PHP:
			return new PhpDependencyExtractor();
		case HANA_VIEW:
			return new HanaViewDependencyExtractor();
		case IEC61131:
			return new StructuredTextDependencyExtractor();
		case PYTHON:
			return new PythonDependencyExtractor();
		default:
			break;
		}
		// This fallback covers the same cases as the type extractor fallback, so callers always
		// receive an extractor and never null.
		return new EmptyDependencyExtractor();
	}

	/** Creates a {@link IFileDependencyFilteringStrategy} for the given {@link ELanguage}. */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(ELanguage language) {
		if (NEAREST_NEIGHBOR_FILTERING_STRATEGY_LANGUAGES.contains(language)) {
			return new NearestNeighborFileDependencyFilteringStrategy();
		}
		return new DefaultFileDependencyFilteringStrategy();
	}

	/**
	 * Get all {@link IProjectModuleAnalyzer} that can be used to determine the project a specific
	 * file belongs to.
	 */
	public static Set<IProjectModuleAnalyzer> getProjectModuleAnalyzers() {
		// Returns the same shared static set on every call rather than building a new one.
		return PROJECT_MODULE_ANALYZERS;
	}

	/** Returns true if the given uniform path is a project module. */
	public static boolean isProjectModule(String uniformPath) {
		// The analyzers filter sets of keys, so the single path is wrapped in a one-element set
		// and reused for each analyzer.
		Set<String> keys = new HashSet<>(Arrays.asList(uniformPath));
		Set<String> filteredKeys = new HashSet<>();
		Set<IProjectModuleAnalyzer> projectModuleAnalyzers = DependencyAnalysisFactory.getProjectModuleAnalyzers();
		for (IProjectModuleAnalyzer projectModuleAnalyzer : projectModuleAnalyzers) {
			// Results are merged across analyzers, so a single analyzer that keeps the path is
			// enough.
			filteredKeys.addAll(projectModuleAnalyzer.filterKeys(keys));
		}
		// An empty result means no analyzer kept the path. With only the Visual Studio analyzer
		// registered, this reflects whether that analyzer accepts the path.
		return !filteredKeys.isEmpty();
	}
}
