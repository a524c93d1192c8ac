package org.solmerio.engine.resource.text.filter.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A range of a text that a filter deletes: from the start offset (inclusive) to the end offset
 * (exclusive).
 */
public class Deletion implements Serializable, Comparable<Deletion> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The start offset (inclusive). */
	private final int startOffset;

	/** The end offset (exclusive). */
	private final int endOffset;

	/** Whether the deletion leaves a gap: code was removed rather than, e.g., a comment. */
	private final boolean gap;

	/** Constructor. */
	public Deletion(int startOffset, int endOffset, boolean gap) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.gap = gap;
	}

	/** Returns the start offset (inclusive). */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset (exclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns whether the deletion leaves a gap. */
	public boolean isGap() {
		return gap;
	}

	/** Returns the deletions sorted, with overlapping and adjacent ones merged. */
	public static List<Deletion> compactDeletions(List<Deletion> deletions) {
		List<Deletion> sorted = new ArrayList<>(deletions);
		sorted.sort(Comparator.comparingInt(Deletion::getStartOffset));
		List<Deletion> result = new ArrayList<>();
		for (Deletion deletion : sorted) {
			if (deletion.endOffset <= deletion.startOffset) {
				continue;
			}
			Deletion last = result.isEmpty() ? null : result.get(result.size() - 1);
			if (last != null && deletion.startOffset <= last.endOffset) {
				result.set(result.size() - 1, new Deletion(last.startOffset,
						Math.max(last.endOffset, deletion.endOffset), last.gap || deletion.gap));
			} else {
				result.add(deletion);
			}
		}
		return result;
	}

	/** Orders deletions by start offset, then by end offset. */
	@Override
	public int compareTo(Deletion other) {
		if (startOffset != other.startOffset) {
			return Integer.compare(startOffset, other.startOffset);
		}
		return Integer.compare(endOffset, other.endOffset);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + startOffset + "-" + endOffset + (gap ? " gap" : "") + "]";
	}
}
