package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;

/**
 * Type extractor for C/C++ languages. Creates the "cpp-header:" and "cpp-method:" types.
 */
public class CppTypeExtractor extends TypeExtractorBase {

	/** The type prefix for C++ methods. */
	/* package */static final String METHOD_TYPE_PREFIX = "cpp-method:";

	/** The type prefix for included header files. */
	/* package */static final String HEADER_TYPE_PREFIX = "cpp-header:";

	/** Extensions that mark files as header files. */
	private static final Set<String> HEADER_FILE_EXTENSIONS = new HashSet<>(
			Arrays.asList("h", "hh", "hpp", "hxx"));

	/** {@inheritDoc} */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		List<String> typeNames = new ArrayList<>();

		// A header is offered under each suffix of its path, so an include that names only a
		// trailing part of the path can still match.
		if (isHeaderFile(uniformPath)) {
			List<String> paths = getAllPathSuffixes(uniformPath);
			for (String path : paths) {
				// This uses the same normalization as the dependency extractor's header includes,
				// so both sides produce equal strings.
				typeNames.add(HEADER_TYPE_PREFIX + CppDependencyUtils.normalizeHeaderPath(path));
			}
		}

		extractMethodImplementations(content, typeNames);
		return toTypes(typeNames);
	}

	/** Extracts all non-static method implementations from the content. */
	private static void extractMethodImplementations(String content, List<String> result) throws SolmeRioException {
		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(ELanguage.CPP)
				.parseTopLevel(ScannerUtils.getTokens(content, ELanguage.CPP));
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			// Only implementations are offered as types, because the dependency extractor records
			// declarations as the using side. Static methods are never offered.
			if (entity.getSubtype().contains("declaration") || CppDependencyUtils.isStaticMethod(entity)) {
				continue;
			}

			String name = CppDependencyUtils.getMethodName(entity);
			if (name != null) {
				result.add(METHOD_TYPE_PREFIX + name);
			}
		}
	}

	/**
	 * Returns true if the given file is a header file based on its file extension.
	 */
	private static boolean isHeaderFile(String uniformPath) {
		// The path is lower-cased so that "A.H" or "B.HPP" also count as headers.
		return HEADER_FILE_EXTENSIONS.contains(UniformPathUtils.getExtension(uniformPath.toLowerCase()));
	}
}
