/*
 * Stores, per MD5 chunk hash, the compressed list of clone chunks that share that hash.
 * getChunksForHashes reads many keys in one batch call and decodes each value. insertChunksByHash
 * sorts each list and writes all entries in one batch put. Results of a read line up by position
 * with the input hashes.
 */
package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * A key-value index for clone chunks, keyed by chunk hash.
 */
@AIndex(name = CloneChunkByHashIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CloneChunkByHashIndex extends CloneChunkIndexBase implements
		IProjectIndex {

	/** The identifying name of the index for programmatic access. */
	public static final String INDEX_NAME = "clone-chunks-by-hash";

	/** Constructor. */
	public CloneChunkByHashIndex(IStore store) {
		// Hands the store to the base class, which holds it as the store field used below.
		super(store);
	}

	/**  Uses {@link IStore#get(java.util.List)} */
	public List<CloneChunkList> getChunksForHashes(List<MD5Digest> hashes)
			throws StorageException {

		List<CloneChunkList> result = new ArrayList<>();
		// Each digest's raw bytes become its store key.
		List<byte[]> keys = CollectionUtils.map(hashes, ByteArrayWrapper::getBytes);
		// The loop pairs values.get(i) with hashes.get(i), so it relies on the store returning one
		// value per key, in key order.
		List<byte[]> values = store.get(keys);

		for (int i = 0; i < hashes.size(); i++) {
			if (values.get(i) == null) {
				// An absent key gives an empty list rather than null, so the result keeps one
				// entry per input hash.
				result.add(new CloneChunkList());
			} else {
				// Decoded with the hash known and no path.
				result.add(decompressChunks(values.get(i), null, hashes.get(i)));
			}
		}
		return result;
	}

	/**
	 * Sorts chunks and stores them using the hash as key.
	 */
	public void insertChunksByHash(List<MD5Digest> hashes,
			List<? extends List<CloneChunk>> chunksByHash) throws StorageException {

		// The two lists are parallel; a length mismatch fails here, before anything is written.
		CCSMAssert.isTrue(hashes.size() == chunksByHash.size(),
				"Both input lists must have same length!");

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < hashes.size(); i++) {
			// Sorting with CHUNK_COMPARATOR fixes the order in which chunks are compressed and
			// stored.
			List<CloneChunk> sortedHashes = CollectionUtils.sort(chunksByHash.get(i),
					CloneChunk.CHUNK_COMPARATOR);
			keysValues.add(hashes.get(i).getBytes(),
					compressChunks(sortedHashes, true, false));
		}
		// All pairs are written in a single batch.
		store.put(keysValues);
	}
}
