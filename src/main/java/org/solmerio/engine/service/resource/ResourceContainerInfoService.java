/*
 * Serves a directory's container info. processQuery opens the ContainerIndex for the path at the
 * requested history. It then returns either that path's own ContainerInfo or, for recursive
 * queries, a list of the infos in its sub-tree.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the {@link ContainerInfo} of the directory whose uniform path follows the
 * slash, read from the {@link ContainerIndex} at the commit of parameter {@code t}.
 */
@ASolmeRioService(id = "dir", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the children of a directory.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ContainerInfo or List<ContainerInfo>", description = "Returns the container info of the directory after the slash. "
		+ "For recursive queries, returns a list with the container infos of all directories in the sub-tree.")
public class ResourceContainerInfoService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceNotFoundException {
		ContainerIndex index = openContainerIndex(uniformPath, historyAccessOption);
		if (recursive) {
			// An empty path or one ending in a slash already works as a prefix, so every key
			// starting with it is returned; for example, "src/" matches "src/a" but not "src"
			// itself.
			if (uniformPath.isEmpty() || uniformPath.endsWith("/")) {
				return index.getEntriesStartingWith(uniformPath).extractSecondList();
			}
			List<ContainerInfo> result = new ArrayList<>();
			ContainerInfo self = index.getValue(uniformPath);
			if (self != null) {
				result.add(self);
			}
			// Appending the slash keeps a sibling such as "src2" out of the result for "src"; the
			// directory's own info, if present, comes first.
			result.addAll(index.getEntriesStartingWith(uniformPath + "/").extractSecondList());
			return result;
		}
		ContainerInfo containerInfo = index.getValue(uniformPath);
		// Only the non-recursive query fails for an unknown path; a recursive one returns an empty
		// list instead.
		if (containerInfo == null) {
			throw new ServiceNotFoundException("No directory " + uniformPath);
		}
		return containerInfo;
	}
}
