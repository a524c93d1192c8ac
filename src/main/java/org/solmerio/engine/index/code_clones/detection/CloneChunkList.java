package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.digest.MD5Digest;

/** A list of clone chunks (of one element, or with one hash). */
public class CloneChunkList extends ArrayList<CloneChunk> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Returns the hashes of the chunks. */
	public Set<MD5Digest> getIncludedHashes() {
		Set<MD5Digest> hashes = new LinkedHashSet<>();
		for (CloneChunk chunk : this) {
			hashes.add(chunk.getChunkHash());
		}
		return hashes;
	}
}
