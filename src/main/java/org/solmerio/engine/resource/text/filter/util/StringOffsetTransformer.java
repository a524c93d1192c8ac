package org.solmerio.engine.resource.text.filter.util;

import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Applies deletions to a text and converts offsets between the unfiltered and the filtered text.
 */
public class StringOffsetTransformer {

	/** The deletions, sorted and merged. */
	private final List<Deletion> deletions;

	/** Constructor. */
	public StringOffsetTransformer(List<Deletion> deletions) {
		this.deletions = Deletion.compactDeletions(deletions);
	}

	/** Returns the text without the deleted ranges. */
	public String filterString(String text) {
		StringBuilder builder = new StringBuilder();
		int position = 0;
		for (Deletion deletion : deletions) {
			int start = Math.min(deletion.getStartOffset(), text.length());
			if (start > position) {
				builder.append(text, position, start);
			}
			position = Math.max(position, Math.min(deletion.getEndOffset(), text.length()));
		}
		if (position < text.length()) {
			builder.append(text, position, text.length());
		}
		return builder.toString();
	}

	/** Returns the unfiltered offset of the given filtered offset. */
	public int getUnfilteredOffset(int filteredOffset) {
		int offset = filteredOffset;
		for (Deletion deletion : deletions) {
			if (deletion.getStartOffset() <= offset) {
				offset += deletion.getEndOffset() - deletion.getStartOffset();
			} else {
				break;
			}
		}
		return offset;
	}

	/**
	 * Returns the filtered offset of the given unfiltered offset; a deleted offset maps to the
	 * filtered offset of the first character after its deletion.
	 */
	public int getFilteredOffset(int unfilteredOffset) {
		int removed = 0;
		for (Deletion deletion : deletions) {
			if (deletion.getEndOffset() <= unfilteredOffset) {
				removed += deletion.getEndOffset() - deletion.getStartOffset();
			} else if (deletion.getStartOffset() <= unfilteredOffset) {
				return deletion.getStartOffset() - removed;
			} else {
				break;
			}
		}
		return unfilteredOffset - removed;
	}

	/** Returns whether the unfiltered offset lies in a deletion. */
	public boolean isFilteredOffset(int unfilteredOffset) {
		for (Deletion deletion : deletions) {
			if (deletion.getStartOffset() <= unfilteredOffset && unfilteredOffset < deletion.getEndOffset()) {
				return true;
			}
		}
		return false;
	}
}
