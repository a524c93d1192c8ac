package com.melnevo.service.metrics.table;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceBase;

/** Utility methods of the services of tables of the paths below a path. */
public class TableServiceUtils {

	/**
	 * Returns the rows of the table of a path: the path itself (its relative path is the path, as the badge of
	 * the path finds it), then its children relative to it, sorted. A path that is no directory has no children.
	 */
	public static List<SinglePathDescriptor> collectAllSubPaths(String uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		ContainerIndex containerIndex = ResourceServiceBase.openContainerIndex(uniformPath, projectStorageSystem,
				historyAccessOption);
		ContainerInfo container = containerIndex.getValue(uniformPath);
		List<SinglePathDescriptor> paths = new ArrayList<>();
		if (container == null) {
			paths.add(new SinglePathDescriptor(uniformPath, uniformPath, EResourceType.FILE));
			return paths;
		}
		paths.add(new SinglePathDescriptor(uniformPath, uniformPath, EResourceType.CONTAINER));
		for (String child : new TreeSet<>(container.getChildren())) {
			EResourceType type = EResourceType.FILE;
			if (container.childIsAContainer(child)) {
				type = EResourceType.CONTAINER;
			}
			paths.add(new SinglePathDescriptor(child, relativize(uniformPath, child), type));
		}
		return paths;
	}

	/** Returns the child path relative to the parent path. */
	private static String relativize(String parentPath, String childPath) {
		if (parentPath.isEmpty() || !childPath.startsWith(parentPath)) {
			return childPath;
		}
		return childPath.substring(parentPath.length()).replaceFirst("^/", "");
	}
}
