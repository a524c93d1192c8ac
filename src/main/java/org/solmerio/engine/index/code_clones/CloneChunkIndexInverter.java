package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Inverts the chunk index by path into the chunk index by hash.
 */
@ASolmeRioProcessor(description = "Inverts a paths based to a chunk based clone index.")
public class CloneChunkIndexInverter extends ContentIndexInputProcessorBase {

	/** Batch size. */
	private static final int BATCH_SIZE = 500;

	/** The source index. */
	private CloneChunkByPathIndex newByPathIndex;

	/** The previous index. */
	private CloneChunkByPathIndex oldByPathIndex;

	/** The chunk by hash index. */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-hash", attribute = "rw-index", description = "The chunk index.")
	public CloneChunkByHashIndex byHashIndex;

	/** Sets the indexes. */
	@ASolmeRioParameter(name = "clone-chunks-by-path", minOccurrences = 1, maxOccurrences = 1, description = "The indexes.")
	public void setCloneChunkByPathIndexes(
			@ASolmeRioAttribute(name = "r-index", description = "New/current") CloneChunkByPathIndex newByPathIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "Old") CloneChunkByPathIndex oldByPathIndex) {
		this.newByPathIndex = newByPathIndex;
		this.oldByPathIndex = oldByPathIndex;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> allPaths = new ArrayList<>();
		allPaths.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
		// Deleted paths are included so their old chunks are removed from the hash index. The new
		// index has no entries for them, so nothing is added back.
		allPaths.addAll(contentDelta.getDeletedKeysAsStrings());

		// The paths are processed in slices of BATCH_SIZE. For example, 1200 paths give batches of
		// 500, 500 and 200.
		for (int i = 0; i < allPaths.size(); i += BATCH_SIZE) {
			processBatch(allPaths.subList(i, Math.min(i + BATCH_SIZE, allPaths.size())));
		}

		return null;
	}

	/**
	 * Merges one batch of BATCH_SIZE chunk lists. All old chunks are removed
	 * (including the ones that have their path updated in this delta). Then the
	 * new chunks from the new index are added and the newly inverted chunk lists
	 * are stored.
	 */
	private void processBatch(List<String> paths) throws StorageException {
		List<CloneChunkList> oldChunks = oldByPathIndex.getChunksForElements(paths);
		List<CloneChunkList> newChunks = newByPathIndex.getChunksForElements(paths);

		Set<MD5Digest> hashes = new HashSet<>();
		// The hashes of both old and new chunks are collected, so a hash list that loses all
		// chunks of these paths is also rewritten.
		oldChunks.stream().flatMap(list -> list.getIncludedHashes().stream())
				.forEach(hashes::add);
		newChunks.stream().flatMap(list -> list.getIncludedHashes().stream())
				.forEach(hashes::add);

		List<MD5Digest> hashList = new ArrayList<>(hashes);
		List<CloneChunkList> chunkLists = byHashIndex.getChunksForHashes(hashList);

		Set<String> pathSet = new HashSet<>(paths);
		Map<MD5Digest, CloneChunkList> chunkListByHash = new HashMap<>();
		for (int i = 0; i < hashList.size(); i++) {
			CloneChunkList chunkList = chunkLists.get(i);
			chunkListByHash.put(hashList.get(i), chunkList);
			// This drops every chunk whose origin is any path of the batch, both changed and
			// deleted. Current chunks are added again below. The map holds the same list objects
			// as chunkLists, so the edits show up there.
			chunkList.removeIf( chunk -> pathSet.contains(chunk.getOriginId()) );
		}
		for ( List<CloneChunk> chunkList : newChunks) {
			for(CloneChunk chunk : chunkList) {
				// Every hash of the new chunks was collected into the map above.
				chunkListByHash.get(chunk.getChunkHash()).add(chunk);
			}
		}
		
		// chunkLists was edited in place through the map. A hash whose list became empty is stored
		// as an empty list, not removed.
		byHashIndex.insertChunksByHash(hashList, chunkLists);
	}

}
