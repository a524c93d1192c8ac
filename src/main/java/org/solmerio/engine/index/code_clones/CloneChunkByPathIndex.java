package org.solmerio.engine.index.code_clones;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A key-value index for clone chunks, keyed by uniform path.
 */
@AIndex(name = CloneChunkByPathIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class CloneChunkByPathIndex extends CloneChunkIndexBase implements
		IProjectIndex {

	/** The identifying name of the index for programmatic access. */
	public static final String INDEX_NAME = "clone-chunks-by-path";

	/** Key for meta information regarding chunk size. */
	private static final byte[] CHUNK_SIZE_KEY = StringUtils.stringToBytes("#-#chunk-length#-#");

	/** Separates units in unit list. */
	private static final byte[] UNIT_SEPARATOR = "*#*".getBytes();

	/** Cached version of the current chunk length. Is zero if not yet cached. */
	private int cachedChunkLength = 0;

	/** Constructor. */
	public CloneChunkByPathIndex(IStore store) {
		super(store);
	}

	/** Returns the chunk length. If not set, zero is returned. */
	public int getChunkLength() throws StorageException {
		// Zero marks both "not cached" and "not set", so while no length is stored every call
		// reads the store again.
		if (cachedChunkLength <= 0) {
			// try to load chunk length from data store if not in memory yet
			byte[] value = store.get(CHUNK_SIZE_KEY);
			if (value == null) {
				return 0;
			}
			cachedChunkLength = ByteArrayUtils.byteArrayToInt(value);
		}
		return cachedChunkLength;
	}

	/** Writes the chunk length to the store. */
	public void setChunkLength(int chunkLength) throws StorageException {
		// Zero is reserved as the "not set" marker, and a chunk window needs at least one unit.
		CCSMAssert.isTrue(chunkLength > 0, "Chunk length must be positive!");
		store.put(CHUNK_SIZE_KEY, ByteArrayUtils.intToByteArray(chunkLength));
		cachedChunkLength = chunkLength;
	}

	/** Uses {@link IStore#getWithStrings(List)} */
	public List<CloneChunkList> getChunksForElements(List<String> paths) throws StorageException {
		List<CloneChunkList> result = new ArrayList<>();
		List<byte[]> values = store.getWithStrings(paths);

		for (int i = 0; i < paths.size(); i++) {
			// A path without an entry gives an empty list, so the result stays aligned with the
			// given paths.
			if (values.get(i) == null) {
				result.add(new CloneChunkList());
			} else {
				result.add(decompressChunks(values.get(i), paths.get(i), null));
			}
		}
		return result;
	}

	/**
	 * Inserts all files for a given list of ElementInfos.
	 */
	public void insertFiles(List<TokenElementInfo> elements, int chunkLength)
			throws SolmeRioException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (TokenElementInfo element : elements) {
			List<Unit> units = FastUnifiedNormalization.getNormalizedUnits(element);

			// A file whose units are all synthetic still gets an entry, holding an empty chunk
			// list, which overwrites any earlier entry for that path.
			int nonSyntheticUnits = (int) units.stream().filter(unit -> !unit.isSynthetic()).count();
			List<CloneChunk> chunks = new ArrayList<>();
			if (nonSyntheticUnits > 0) {
				chunks = calculateChunks(units, chunkLength, element, nonSyntheticUnits);
			}
			keysValues.add(element.getUniformPath(), compressChunks(chunks, false, true));
		}
		store.putWithStrings(keysValues);
	}

	/** Calculates all {@link CloneChunk}s for the given units. */
	private static List<CloneChunk> calculateChunks(List<Unit> units, int chunkSize,
			TokenElementInfo elementInfo, int elementUnits) throws SolmeRioException {

		List<CloneChunk> result = new ArrayList<>();
		ITokenElement element = TokenElementIndexDeltaScope.convertToElement(elementInfo);

		// Sliding window in which i is the last unit. With chunk size 5 and 12 units, the windows
		// are 0-4 up to 7-11, giving 8 chunks. A file with fewer units than the chunk size gives
		// none.
		for (int i = chunkSize - 1; i < units.size(); i++) {
			int first = i - (chunkSize - 1);

			MD5Digest digest = buildChunkHash(units, first, i);
			// Windows that contain a synthetic unit produce no chunk, so chunks need not be
			// contiguous.
			if (digest != null) {

				Unit firstUnit = units.get(first);
				// first + chunkSize - 1 is always i.
				Unit lastUnit = units.get(first + chunkSize - 1);

				int rawStartOffset = element.getUnfilteredOffset(firstUnit
						.getFilteredStartOffset());
				// The unit end offset is inclusive. Adding one makes rawEndOffset exclusive.
				int rawEndOffset = element.getUnfilteredOffset(lastUnit
						.getFilteredEndOffset()) + 1;

				int rawStartLine = element.convertUnfilteredOffsetToLine(rawStartOffset);
				// The line is taken from the last included character (rawEndOffset - 1) and then
				// increased by one.
				int rawEndLine = element.convertUnfilteredOffsetToLine(rawEndOffset - 1) + 1;

				CloneChunk chunk = new CloneChunk(element.getUniformPath(), digest,
						firstUnit.getIndexInElement(), rawStartLine, rawEndLine,
						rawStartOffset, rawEndOffset, elementUnits);
				result.add(chunk);
			}
		}
		return result;
	}

	/**
	 * Builds a chunk hash from the normalized units between first and last.
	 * 
	 * @return the digest or null if the current window contains any synthetic
	 *         units.
	 */
	private static MD5Digest buildChunkHash(List<Unit> units, int first, int last) {
		// Each window is hashed from scratch, so the cost is about the number of units times the
		// chunk size.
		MessageDigest md5 = Digester.getMD5();
		for (int j = first; j <= last; j++) {
			Unit unit = units.get(j);
			if (unit.isSynthetic()) {
				// ignore chunk if it contains synthetic unit
				return null;
			}
			// The separator after each unit keeps different splits of the same text apart. For
			// example, units "ab" and "c" hash differently from units "a" and "bc".
			md5.update(unit.getContent().getBytes());
			md5.update(UNIT_SEPARATOR);
		}
		return new MD5Digest(md5);
	}

	/** Removes the entries for the given paths. */
	public void removePaths(List<String> paths) throws StorageException {
		store.removeWithStrings(paths);
	}

}
