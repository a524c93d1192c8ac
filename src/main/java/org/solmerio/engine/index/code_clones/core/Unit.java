package org.solmerio.engine.index.code_clones.core;

/**
 * A unit of clone detection: one normalized statement of an element. Synthetic units stand for
 * statements that no clone may span (e.g. imports).
 */
public class Unit {

	/** The normalized content. */
	private final String content;

	/** The start offset in the filtered text. */
	private final int filteredStartOffset;

	/** The end offset in the filtered text (inclusive). */
	private final int filteredEndOffset;

	/** The index of the unit in its element. */
	private final int indexInElement;

	/** Whether the unit is synthetic. */
	private final boolean synthetic;

	/** Constructor. */
	public Unit(String content, int filteredStartOffset, int filteredEndOffset, int indexInElement,
			boolean synthetic) {
		this.content = content;
		this.filteredStartOffset = filteredStartOffset;
		this.filteredEndOffset = filteredEndOffset;
		this.indexInElement = indexInElement;
		this.synthetic = synthetic;
	}

	/** Returns the normalized content. */
	public String getContent() {
		return content;
	}

	/** Returns the start offset in the filtered text. */
	public int getFilteredStartOffset() {
		return filteredStartOffset;
	}

	/** Returns the end offset in the filtered text (inclusive). */
	public int getFilteredEndOffset() {
		return filteredEndOffset;
	}

	/** Returns the index of the unit in its element. */
	public int getIndexInElement() {
		return indexInElement;
	}

	/** Returns whether the unit is synthetic. */
	public boolean isSynthetic() {
		return synthetic;
	}
}
