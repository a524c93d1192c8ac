package org.solmerio.engine.index.code_clones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Base class of the indexes of clone chunks. A value holds a list of chunks; the part that is the
 * key of the entry (the hash or the path) is left out of the stored chunks.
 */
public abstract class CloneChunkIndexBase {

	/** The underlying store. */
	protected final ConvenientStore store;

	/** Constructor. */
	protected CloneChunkIndexBase(IStore store) {
		this.store = new ConvenientStore(store);
	}

	/** Returns the name of the index (from its {@link AIndex} annotation). */
	public String getName() {
		return getClass().getAnnotation(AIndex.class).name();
	}

	/** Serializes the chunks, leaving out their hashes and/or origins. */
	protected static byte[] compressChunks(List<CloneChunk> chunks, boolean omitHash, boolean omitOriginId)
			throws StorageException {
		ArrayList<CloneChunk> stored = new ArrayList<>();
		for (CloneChunk chunk : chunks) {
			stored.add(chunk.copy(omitOriginId ? null : chunk.getOriginId(), omitHash ? null : chunk.getChunkHash()));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(stored);
		} catch (IOException e) {
			throw new StorageException("Could not serialize clone chunks", e);
		}
		return bytes.toByteArray();
	}

	/** Reads chunks written by {@link #compressChunks}, filling in the origin and hash if given. */
	protected static CloneChunkList decompressChunks(byte[] value, String originId, MD5Digest hash)
			throws StorageException {
		CloneChunkList result = new CloneChunkList();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
			for (Object object : (List<?>) in.readObject()) {
				CloneChunk chunk = (CloneChunk) object;
				result.add(chunk.copy(originId != null ? originId : chunk.getOriginId(),
						hash != null ? hash : chunk.getChunkHash()));
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new StorageException("Could not read clone chunks", e);
		}
		return result;
	}
}
