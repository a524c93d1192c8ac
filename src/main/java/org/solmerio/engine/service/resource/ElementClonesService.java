package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Returns the clones of the element whose uniform path follows the slash: for
 * each chunk of the element that occurs more than once in the project, all
 * chunks with the same hash (the element's own and its clones). Registered
 * under {@code clones/} (found by the service scan).
 */
@ASolmeRioService(id = "clones/", scopes = { ESolmeRioServiceScope.PROJECT })
public class ElementClonesService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		CloneChunkList elementChunks = openIndexInProject(CloneChunkByPathIndex.INDEX_NAME,
				CloneChunkByPathIndex.class, historyAccessOption)
				.getChunksForElements(Collections.singletonList(query.getTarget())).get(0);

		List<MD5Digest> hashes = new ArrayList<>();
		for (CloneChunk chunk : elementChunks) {
			hashes.add(chunk.getChunkHash());
		}
		List<CloneChunkList> clones = new ArrayList<>();
		for (CloneChunkList chunksWithHash : openIndexInProject(CloneChunkByHashIndex.INDEX_NAME,
				CloneChunkByHashIndex.class, historyAccessOption).getChunksForHashes(hashes)) {
			if (chunksWithHash.size() > 1) {
				clones.add(chunksWithHash);
			}
		}
		return serializeObjectToHttp(clones, query);
	}
}
