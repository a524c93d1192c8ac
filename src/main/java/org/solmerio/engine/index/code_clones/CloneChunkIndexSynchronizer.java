package org.solmerio.engine.index.code_clones;

import java.util.List;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.SolmeRioDirectoryScanner;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class synchronizes a {@link CloneChunkByPathIndex} by updating the contents based on the
 * changes in the content index.
 */
@ASolmeRioProcessor(description = "Synchronizes a clone index by updating the content based on changes in the content index.")
public class CloneChunkIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The patterns set for ignoring certain uniform paths. */
	private final PatternList ignoredUniformPathPatterns = new PatternList();

	/** The chunk length used for code normalization and chunk calculation. */
	@ASolmeRioFieldParameter(parameter = "chunk", attribute = "length", optional = true, description = "The chunk length used.")
	public int chunkLength = 5;

	/** The chunk index. */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-path", attribute = "rw-index", description = "The chunk index.")
	public CloneChunkByPathIndex cloneChunkIndex;

	/**
	 * Adds a pattern that selects files to be ignored by their
	 * uniform path.
	 */
	@ASolmeRioParameter(name = "ant-pattern", description = "Definition of a pattern.")
	public void addPattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String antPattern,
			@ASolmeRioAttribute(name = "case-sensitive", description = "true makes the pattern case sensitive [default is true]", defaultValue = "true") boolean caseSensitive)
					throws SolmeRioException {

		ignoredUniformPathPatterns.add(SolmeRioDirectoryScanner.convertPattern(antPattern, caseSensitive));
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// The length is written on every run. Only added or changed files are chunked again below,
		// so entries of unchanged files keep the length they were computed with.
		cloneChunkIndex.setChunkLength(chunkLength);

		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// Removal runs before insertion, so the two steps cannot clash for the same path
			// within one delta.
			cloneChunkIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		}
		if (!contentDelta.getAddedOrChangedKeys().isEmpty()) {
			List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(
					contentDelta.getAddedOrChangedKeysAsStrings(), true);
			cloneChunkIndex.insertFiles(
					CollectionUtils.filter(tokenElementInfos, this::isNonIgnoredElement),
					chunkLength);
		}

		return null;
	}

	/**
	 * Ignore an element if it matches any of the provided patterns.
	 */
	private boolean isNonIgnoredElement(TokenElementInfo element) {
		// A file is ignored as soon as any single pattern matches its uniform path.
		return !ignoredUniformPathPatterns.findsAnyIn(element.getUniformPath());
	}

}
