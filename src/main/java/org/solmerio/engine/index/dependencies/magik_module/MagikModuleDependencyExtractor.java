package org.solmerio.engine.index.dependencies.magik_module;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extractor for dependencies between Magik modules. The format is a bit simpler than we
 * can handle on the token level, so we do a simple line-based parsing.
 * 
 */
public class MagikModuleDependencyExtractor extends DependencyExtractorBase {

	/** The keyword indicating that we read the required modules. */
	private static final String REQUIRES_START_KEYWORD = "requires";

	/** The keyword indicating that we are finished with the modules. */
	private static final String REQUIRES_END_KEYWORD = "end";

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {

		List<String> types = TypeExtractorBase.getTypeNames(new MagikModuleTypeExtractor()
				.extractTypes(uniformPath, tokenElementInfo.getText()));

		// Without a module name there is no source to attach dependencies to, so nothing is
		// returned.
		if (types.isEmpty()) {
			logger.error("No module found in " + uniformPath);
			return CollectionUtils.emptyList();
		}

		// MagikModuleTypeExtractor returns at most one name, which is taken from the first
		// non-comment line.
		String ownTypeName = types.get(0);

		ListMap<String, TextRegionLocation> dependencies = collectDependencies(
				uniformPath, tokenElementInfo.getText());

		return Collections.singletonList(new TypeDependencies(ownTypeName, dependencies));
	}

	/**
	 * Collects the module dependencies from the given content using the uniformPath for
	 * location information.
	 */
	private static ListMap<String, TextRegionLocation> collectDependencies(
			String uniformPath, String code) {
		LineOffsetConverter offsetConverter = new LineOffsetConverter(code);

		ListMap<String, TextRegionLocation> dependencies = new ListMap<>();

		boolean inRequires = false;
		List<String> lines = StringUtils.splitLinesAsList(code);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			line = MagikModuleTypeExtractor.stripComment(line);
			if (StringUtils.isEmpty(line)) {
				continue;
			}

			// The keyword must make up the whole stripped line, compared ignoring case. A line
			// like "requires foo" does not open the block.
			if (REQUIRES_START_KEYWORD.equalsIgnoreCase(line)) {
				inRequires = true;
				continue;
			}

			// Only the first requires block is read. Any later one is ignored.
			if (inRequires && REQUIRES_END_KEYWORD.equalsIgnoreCase(line)) {
				// we should only have a single requires block in a package definition
				break;
			}

			if (inRequires) {
				// The prefix makes the target match the module names that MagikModuleTypeExtractor
				// produces.
				String to = MagikModuleTypeExtractor.MAGIK_MODULE_PREFIX
						+ MagikModuleTypeExtractor.extractModuleName(line);
				// Lines are zero-based here but one-based for the offset converter and the
				// location.
				int lineNumber = i + 1;
				int startOffset = offsetConverter.getOffset(lineNumber);
				// The region starts at the start of the raw line but uses the stripped length. For
				// "  foo 2" this covers the first 5 characters.
				TextRegionLocation location = new TextRegionLocation(uniformPath,
						uniformPath, startOffset, startOffset + line.length(),
						lineNumber, lineNumber);

				dependencies.add(to, location);
			}

		}
		return dependencies;
	}
}
