package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.region.Region;

/**
 * Base of differs: the elements are split into text chunks, which are
 * compared by their texts; the changed chunks give the changed lines and
 * offset regions of both sides.
 * 
 * @param <E>
 *            the type of the elements compared.
 */
public abstract class DifferBase<E> {

	/** Returns the chunks of the element (of the left or right side). */
	protected abstract List<TextChunk> getChunks(E element, boolean isLeft);

	/** Returns the text of the element. */
	protected abstract String getElementText(E element);

	/** Returns the name of the diff. */
	protected abstract String getDiffName();

	/** Returns the description as the diff hands it out (the default leaves it as it is). */
	protected DiffDescription postProcessDiffDescription(DiffDescription description) {
		return description;
	}

	/**
	 * Compares the elements. Each removed chunk of the left side (with the
	 * corresponding position on the right) and each inserted chunk of the
	 * right side (likewise) gives a line region.
	 */
	public DiffDescription diff(E left, E right) {
		List<TextChunk> leftChunks = getChunks(left, true);
		List<TextChunk> rightChunks = getChunks(right, false);
		Diff.Delta<String> delta = Diff.computeDelta(texts(leftChunks), texts(rightChunks));
		DiffDescription description = new DiffDescription(getDiffName());
		List<Region> leftRegions = new ArrayList<>();
		List<Region> rightRegions = new ArrayList<>();
		for (int i = 0; i < delta.getSize(); i++) {
			int position = delta.getPosition(i);
			if (position < 0) {
				TextChunk chunk = leftChunks.get(-position - 1);
				TextChunk counterpart = chunkNear(rightChunks, -position - 1);
				description.addLineRegion(chunk.getStartLine(), chunk.getEndLine(), counterpart.getStartLine(),
						counterpart.getStartLine());
				leftRegions.add(new Region(chunk.getStartOffset(), chunk.getEndOffset() - 1));
			} else {
				TextChunk chunk = rightChunks.get(position - 1);
				TextChunk counterpart = chunkNear(leftChunks, position - 1);
				description.addLineRegion(counterpart.getStartLine(), counterpart.getStartLine(),
						chunk.getStartLine(), chunk.getEndLine());
				rightRegions.add(new Region(chunk.getStartOffset(), chunk.getEndOffset() - 1));
			}
		}
		description.addLeftChangeRegions(leftRegions);
		description.addRightChangeRegions(rightRegions);
		return postProcessDiffDescription(description);
	}

	/** Returns the chunk at the index of the other side (the last one beyond its end, or an empty chunk). */
	private static TextChunk chunkNear(List<TextChunk> chunks, int index) {
		if (chunks.isEmpty()) {
			return new TextChunk(0, 0, 1, 1, "");
		}
		return chunks.get(Math.min(index, chunks.size() - 1));
	}

	/** Returns the texts of the chunks. */
	private static List<String> texts(List<TextChunk> chunks) {
		List<String> texts = new ArrayList<>();
		for (TextChunk chunk : chunks) {
			texts.add(chunk.getComparisonText());
		}
		return texts;
	}
}
