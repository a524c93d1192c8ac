package org.solmerio.engine.index.code_clones.detection;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * A chunk: a window of consecutive normalized units of an element, identified by the hash of
 * their contents. Equal hashes in different places are clones.
 */
public class CloneChunk implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Orders chunks by element and position. */
	public static final Comparator<CloneChunk> CHUNK_COMPARATOR = Comparator
			.comparing(CloneChunk::getOriginId, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparingInt(CloneChunk::getFirstUnitIndex);

	/** The uniform path of the element. */
	private String originId;

	/** The hash of the units. */
	private MD5Digest chunkHash;

	/** The index of the first unit in the element. */
	private final int firstUnitIndex;

	/** The first line (raw, 1-based). */
	private final int startLine;

	/** The line after the last line (raw, 1-based, exclusive). */
	private final int endLine;

	/** The raw start offset. */
	private final int startOffset;

	/** The raw end offset (exclusive). */
	private final int endOffset;

	/** The number of units in the element. */
	private final int elementUnits;

	/** Constructor. */
	public CloneChunk(String originId, MD5Digest chunkHash, int firstUnitIndex, int startLine, int endLine,
			int startOffset, int endOffset, int elementUnits) {
		this.originId = originId;
		this.chunkHash = chunkHash;
		this.firstUnitIndex = firstUnitIndex;
		this.startLine = startLine;
		this.endLine = endLine;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.elementUnits = elementUnits;
	}

	/** Returns a copy with the given origin and hash. */
	public CloneChunk copy(String originId, MD5Digest chunkHash) {
		return new CloneChunk(originId, chunkHash, firstUnitIndex, startLine, endLine, startOffset, endOffset,
				elementUnits);
	}

	/** Returns the uniform path of the element. */
	public String getOriginId() {
		return originId;
	}

	/** Returns the hash of the units. */
	public MD5Digest getChunkHash() {
		return chunkHash;
	}

	/** Returns the index of the first unit in the element. */
	public int getFirstUnitIndex() {
		return firstUnitIndex;
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the line after the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the raw start offset. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the raw end offset (exclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns the number of units in the element. */
	public int getElementUnits() {
		return elementUnits;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return originId + ":" + startLine + "-" + endLine + " " + chunkHash;
	}
}
