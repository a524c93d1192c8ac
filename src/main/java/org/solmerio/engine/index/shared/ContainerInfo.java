package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bean for storing information about a container inside a tree. Most containers are standard containers (i.e., folders
 * in a file tree). Additionally, the tree could contain compact notation containers. In a compact notation multiple
 * nested folders (each having only one child) are merged into a single node in the tree and a single container info.
 */
@ExportToJavaScript
public class ContainerInfo implements Serializable {

	/** Prefix for hashes indicating that the hashed node is a container. */
	public static final String CONTAINER_HASH_PREFIX = "container:";

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Uniform path of the container. */
	private final String uniformPath;

	/**
	 * The relative path between this container's path and the deepest node with more than one child. This is part of the
	 * compact notation as described for the info. A single directory contains {@code dir1/dir2} which, in turn, contains
	 * two elements. {@code dir2} would still be shown in the tree, but {@code dir1} would be a compact notation
	 * container with a deepest relative path "dir2".
	 */
	private String deepestRelativePathWithMoreThanOneChild;

	/**
	 * Map of children to containers and sub elements. Key are the child paths. Values are md5 hashes for the content for
	 * non-containers and "container:" prefixed deepest relative paths with more than one child.
	 */
	private final Map<String, String> children = new HashMap<>();

	/**
	 * Constructor.
	 */
	public ContainerInfo(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/**
	 * Returns uniform paths of the direct children (relative to this node) of this node.
	 */
	public Set<String> getChildren() {
		// Live key set of the map: removing a key from it removes that child here.
		return children.keySet();
	}

	/**
	 * Only returns the children that are no containers.
	 */
	public Set<String> getNonContainerChildren() {
		// Returns a new set; each key is classified by its prefixed value.
		return children.keySet().stream().filter((key) -> !childIsAContainer(key)).collect(Collectors.toSet());
	}

	/**
	 * Returns the hash belonging to the child at the given uniform path.
	 */
	public String getHash(String uniformPath) {
		return children.get(uniformPath);
	}

	/**
	 * Tests whether the child at the given unform path is a {@link ContainerInfo}.
	 */
	public boolean childIsAContainer(String uniformPath) {
		// The path must be a current child. Otherwise get returns null and the call throws
		// NullPointerException.
		return children.get(uniformPath).startsWith(CONTAINER_HASH_PREFIX);
	}

	/**
	 * Returns the container info's uniform path.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Inserts or updates a child element into this {@link ContainerInfo}'s children. The second parameter is the hash
	 * of the element's contents.
	 */
	public void insertOrUpdateChildElementWithHash(String uniformPath, String contentHash) {
		// The hash must not start with CONTAINER_HASH_PREFIX, or childIsAContainer would treat the
		// element as a container.
		this.children.put(uniformPath, contentHash);
	}

	/**
	 * Inserts or updates a child container into this {@link ContainerInfo}'s children. The second parameter is the
	 * relative path to the child container's deepest descendant.
	 */
	public void insertOrUpdateChildContainer(String uniformPath, String deepestRelativePathFromChild) {
		// The stored value carries the prefix, so "dir2" is stored as "container:dir2". A second
		// insert for the same path replaces the earlier value.
		this.children.put(uniformPath, CONTAINER_HASH_PREFIX + deepestRelativePathFromChild);
	}

	/**
	 * Deletes the child from this node's children.
	 */
	public void deleteChild(String uniformPath) {
		this.children.remove(uniformPath);
	}

	/**
	 * Returns the relative path to the deepest descendant of this container with more than one child.
	 */
	public String getDeepestRelativePathWithMoreThanOneChild() {
		// Null until setDeepestRelativePathWithMoreThanOneChild is called; the constructor leaves
		// it unset.
		return deepestRelativePathWithMoreThanOneChild;
	}

	/**
	 * Sets the relative path to the deepest descendant of this container with more than one child.
	 */
	public void setDeepestRelativePathWithMoreThanOneChild(String deepestRelativePathWithMoreThanOneChild) {
		this.deepestRelativePathWithMoreThanOneChild = deepestRelativePathWithMoreThanOneChild;
	}

	/**
	 * Calculates an md5 digest of the contents. Before calculating a digest, all line breaks from the content are
	 * replaced by the new line character \n.
	 */
	public static String calculateContentDigest(String contents) {
		// Line breaks are unified first, so "a\r\nb" and "a\nb" yield the same digest.
		return Digester.createMD5Digest(StringUtils.stringToBytes(StringUtils.replaceLineBreaks(contents, "\n")));
	}

	/**
	 * Returns <code>true</code> if this container does not have any children.
	 */
	public boolean isEmpty() {
		return children.isEmpty();
	}

	/**
	 * Returns the number of children for this container.
	 */
	public int size() {
		return children.size();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder resultBuilder = new StringBuilder();
		// Prints null for the relative path until it has been set.
		resultBuilder.append(uniformPath + " (" + deepestRelativePathWithMoreThanOneChild + "):");
		// Keys are sorted because HashMap iteration order is unspecified; this keeps the output
		// stable.
		for (String childName : CollectionUtils.sort(children.keySet())) {
			resultBuilder.append(" " + childName + "->" + children.get(childName));
		}
		return resultBuilder.toString();
	}
}
