package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Processor parameter object that performs filtering and generation of element
 * details during the repository import.
 */
public class RepositoryContentUpdaterFilteringSupport implements
		ISolmeRioParameterObject {

	/** Name of the generated C# method that is filtered. */
	private static final String CS_GENERATED_METHOD_NAME = "InitializeComponent";

	/** Marker for content excluded resources. */
	public static final String CONTENT_EXCLUDED_RESOURCE = "Content Excluded Resource";

	/** Patterns; files whose content matches any of them are excluded. */
	private final PatternList contentExcludePatterns = new PatternList();

	/** List of filter patterns. Those will get filtered. */
	private final PatternList filterPatterns = new PatternList();

	/** Index to store content-exclude information. */
	@ASolmeRioFieldParameter(parameter = "ext-resource-type", attribute = "rw-index", description = "Index to store content-exclude information.")
	public ExtendedResourceTypeIndex resourceTypeIndex;

	/** Resources whose content matches this pattern have their content excluded. */
	@ASolmeRioParameter(name = "content-exclude", description = "Defines content exclude patterns.")
	public void addContentExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "The pattern") String pattern)
			throws SolmeRioException {
		// The pattern is compiled when the parameter is set, so an invalid regex fails at
		// configuration time rather than during import.
		contentExcludePatterns.add(CommonUtils.compilePattern(pattern));
	}

	/** Files bigger than this size will not be analyzed. */
	private Long maximumBytesPerFile = Long.MAX_VALUE;

	/** Defines a maximum file size. */
	@ASolmeRioParameter(name = "file-size-exclude", description = "Defines a maximum file size. Size can be given with a unit (B, KB, KiB, GB, GiB). A size without unit is interpreted as bytes.")
	public void setMaximumFileSize(
			@ASolmeRioAttribute(name = "file-size", description = "The file size") String fileSize) {
		// An empty size string leaves the current limit unchanged.
		if (!fileSize.isEmpty()) {
			maximumBytesPerFile = FileSystemUtils.parseDataSize(fileSize);
		}
	}

	/** Adds a filter pattern for text files. */
	@ASolmeRioParameter(name = "textfilter", description = "Defines patterns for text filtering.")
	public void addFilterPattern(
			@ASolmeRioAttribute(name = "pattern", description = "The pattern") String pattern)
			throws SolmeRioException {
		filterPatterns.add(CommonUtils.compilePattern(pattern));
	}

	/**
	 * Determine any deletions to apply to the file given its contents.
	 */
	public List<Deletion> determineDeletions(
			String uniformPath, String textContent, ELanguage language,
			ISolmeRioLogger logger) throws StorageException {

		List<Deletion> deletions = new ArrayList<>();
		PairList<String, String> contentExcludedPaths = new PairList<>();

		// Excluded content becomes one deletion over the whole text, for example (0, 5000) for a
		// 5000-character file, and the C# and text filters are skipped.
		if (isContentExcluded(textContent, uniformPath, logger)) {
			// We delete the entire resource, but keep the metadata
			// available for path display purposes.
			deletions.add(new Deletion(0, textContent.length(), true));
			contentExcludedPaths.add(uniformPath, CONTENT_EXCLUDED_RESOURCE);
		} else {
			if (language == ELanguage.CS) {
				filterGeneratedCsMethods(uniformPath, textContent, deletions,
						logger);
			}
			deletions.addAll(calculateTextExclusions(uniformPath, textContent,
					logger));
		}

		// Update resource type index to store deletion info on resource level
		resourceTypeIndex.setValues(contentExcludedPaths);

		// C# method deletions and pattern deletions share one list, which is compacted before it
		// is returned.
		return Deletion.compactDeletions(deletions);
	}

	/**
	 * Calculates deletions for all filter patterns.
	 */
	private List<Deletion> calculateTextExclusions(final String uniformPath,
			final String textContent, ISolmeRioLogger logger) {
		// Calculate exclusion from content
		List<Deletion> deletions = new ArrayList<>();
		for (Pattern filterPattern : filterPatterns) {
			// Each pattern is matched on its own, so a pattern that overflows the stack only loses
			// its own remaining matches; deletions it already found stay, and later patterns still
			// run.
			try {
				Matcher matcher = filterPattern.matcher(textContent);
				while (matcher.find()) {
					// Matcher.end is exclusive. For example, "abc" found in "xxabc" gives
					// Deletion(2, 5).
					deletions.add(new Deletion(matcher.start(), matcher.end(),
							true));
				}
			} catch (StackOverflowError e) {
				logger.error("Stack overflow occurred while trying to match "
						+ filterPattern.pattern() + " against the content of "
						+ uniformPath + ". "
						+ "Try to simplify the text filter pattern or exclude the file from the analysis!");
			}

		}
		return deletions;
	}

	/**
	 * Filter the methods that are generated in C# files.
	 */
	private static void filterGeneratedCsMethods(String uniformPath,
			String textContent, List<Deletion> deletions, ISolmeRioLogger logger) {
		List<IToken> tokens = ScannerUtils.getTokens(textContent, ELanguage.CS);
		List<ShallowEntity> entities;
		try {
			entities = ShallowParserFactory.createParser(ELanguage.CS)
					.parseTopLevel(tokens);
		} catch (Exception e) {
			logger.error("Error parsing file for filtering generated methods: "
					+ uniformPath, e);
			return;
		}

		for (ShallowEntity method : ShallowEntityTraversalUtils
				.selectEntities(entities,
						RepositoryContentUpdaterFilteringSupport::isCsGeneratedMethod)) {
			int startOffset = method.getStartOffset();
			int endOffset = method.getEndOffset();

			// Entities whose end lies before their start are skipped, so no negative-length
			// deletion is added.
			if (endOffset < startOffset) {
				continue;
			}

			// The entity end offset is inclusive, so +1 turns it into the exclusive end that
			// Deletion uses, the same convention as Matcher.end.
			deletions.add(new Deletion(startOffset, endOffset + 1, true));
		}
	}

	/** Returns whether the given entity is a C# generated method. */
	private static boolean isCsGeneratedMethod(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}

		// The name comparison is exact and case-sensitive.
		return CS_GENERATED_METHOD_NAME.equals(entity.getName());
	}

	/**
	 * Check if a file is excluded by its content and warn if the size is
	 * exceeded.
	 */
	private boolean isContentExcluded(final String content,
			final String uniformPath, ISolmeRioLogger logger) {
		// The limit is compared with the character count of the decoded text. With a limit of
		// 1000, text of 1001 characters is excluded.
		if (content.length() > maximumBytesPerFile) {
			logger.warn("Excluding file because of file size. "
					+ uniformPath + " size in bytes: " + content.length()
					+ " > " + maximumBytesPerFile);
			return true;
		}

		return contentExcludePatterns.findsAnyIn(content);
	}
}
