package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maintains the directory tree of the content: for each added or changed element
 * its parent directories get it (with the digest of its content) as child, for
 * each deleted element it is removed, and directories left empty are removed
 * from their parents. The root directory has the empty path.
 */
@ASolmeRioProcessor(description = "Maintains the directory (container) index from the delta of the content index.")
public class ContainerIndexSynchronizer extends SolmeRioProcessorBase {

	/** The container index to write. */
	@ASolmeRioFieldParameter(parameter = "dir", attribute = "rw-index", description = "The container index.")
	public ContainerIndex containerIndex;

	/** The content index. */
	private TokenElementIndex contentIndex;

	/** The delta of the content index. */
	private KeyDelta contentDelta;

	/** Sets the content index and its delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index and its delta.")
	public void setContent(@ASolmeRioAttribute(name = "r-index", description = "The index") TokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		this.contentIndex = index;
		this.contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		ContainerTree tree = new ContainerTree(containerIndex);
		for (String path : contentDelta.getDeletedKeysAsStrings()) {
			tree.removeElement(path);
		}
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			if (elements.get(i) != null) {
				tree.addElement(changedPaths.get(i), ContainerInfo.calculateContentDigest(elements.get(i).getText()));
			}
		}
		tree.store();
		return null;
	}

	/**
	 * The containers of a container index changed by adding and removing elements;
	 * {@link #store()} writes them back.
	 */
	public static class ContainerTree {

		/** The container index. */
		private final ContainerIndex containerIndex;

		/** The containers read or changed so far, by path. */
		private final Map<String, ContainerInfo> containers = new HashMap<>();

		/** Constructor. */
		public ContainerTree(ContainerIndex containerIndex) {
			this.containerIndex = containerIndex;
		}

		/** Adds (or updates) an element with the hash of its content, creating its directories. */
		public void addElement(String path, String hash) throws StorageException {
			String parentPath = UniformPathUtils.getParentPath(path);
			getContainer(parentPath).insertOrUpdateChildElementWithHash(path, hash);
			while (!parentPath.isEmpty()) {
				String grandParentPath = UniformPathUtils.getParentPath(parentPath);
				ContainerInfo grandParent = getContainer(grandParentPath);
				if (grandParent.getHash(parentPath) == null) {
					grandParent.insertOrUpdateChildContainer(parentPath, "");
				}
				parentPath = grandParentPath;
			}
		}

		/** Removes an element; directories left empty are removed in turn. */
		public void removeElement(String path) throws StorageException {
			String containerPath = UniformPathUtils.getParentPath(path);
			ContainerInfo container = getContainer(containerPath);
			container.deleteChild(path);
			if (container.isEmpty() && !containerPath.isEmpty()) {
				removeElement(containerPath);
			}
		}

		/** Updates the compact notation and writes the changed containers to the index. */
		public void store() throws StorageException {
			updateCompactNotation();
			PairList<String, ContainerInfo> changed = new PairList<>();
			List<String> removed = new ArrayList<>();
			for (ContainerInfo container : containers.values()) {
				if (container.isEmpty() && !container.getUniformPath().isEmpty()) {
					removed.add(container.getUniformPath());
				} else {
					changed.add(container.getUniformPath(), container);
				}
			}
			containerIndex.removeValues(removed);
			containerIndex.setValues(changed);
		}

		/**
		 * Updates the compact notation of the changed containers, deepest first: a
		 * container whose only child is a container points to that child's deepest
		 * descendant with more than one child; its parent records that path.
		 */
		private void updateCompactNotation() throws StorageException {
			for (ContainerInfo container : new ArrayList<>(containers.values())) {
				String ancestorPath = container.getUniformPath();
				while (!ancestorPath.isEmpty()) {
					ancestorPath = UniformPathUtils.getParentPath(ancestorPath);
					getContainer(ancestorPath);
				}
			}
			List<ContainerInfo> changedContainers = new ArrayList<>(containers.values());
			changedContainers.sort((first, second) -> Integer.compare(depth(second.getUniformPath()),
					depth(first.getUniformPath())));
			for (ContainerInfo container : changedContainers) {
				String deepestPath = "";
				if (container.getChildren().size() == 1) {
					String child = container.getChildren().iterator().next();
					if (container.childIsAContainer(child)) {
						String childDeepestPath = container.getHash(child)
								.substring(ContainerInfo.CONTAINER_HASH_PREFIX.length());
						deepestPath = UniformPathUtils.getElementName(child);
						if (!childDeepestPath.isEmpty()) {
							deepestPath += UniformPathUtils.SEPARATOR + childDeepestPath;
						}
					}
				}
				container.setDeepestRelativePathWithMoreThanOneChild(deepestPath);
				String path = container.getUniformPath();
				if (!path.isEmpty() && !container.isEmpty()) {
					getContainer(UniformPathUtils.getParentPath(path)).insertOrUpdateChildContainer(path,
							deepestPath);
				}
			}
		}

		/** Returns the number of segments of the path (0 for the root). */
		private static int depth(String path) {
			if (path.isEmpty()) {
				return 0;
			}
			return path.split(UniformPathUtils.SEPARATOR).length;
		}

		/** Returns the container of the path, read from the index or created. */
		private ContainerInfo getContainer(String path) throws StorageException {
			ContainerInfo container = containers.get(path);
			if (container == null) {
				container = containerIndex.getValue(path);
				if (container == null) {
					container = new ContainerInfo(path);
				}
				containers.put(path, container);
			}
			return container;
		}
	}
}
