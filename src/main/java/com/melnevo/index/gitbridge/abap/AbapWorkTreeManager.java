package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Manages the ABAP source files in the work tree of the ABAP Git bridge: writes the sources of an export, moves and
 * removes the files of elements and keeps track of which element each file belongs to. Every change of the work
 * tree is staged.
 */
public class AbapWorkTreeManager {

	/** The importer owning the work tree. */
	private final ZipToGitImporter zipImporter;

	/** The logger. */
	private final ILogger logger;

	/** The element of each source file in the work tree, by path relative to the work tree. */
	private final Map<String, UniqueAbapElementName> elementsByPath = new TreeMap<>();

	/** Constructor; reads the source files already in the work tree. */
	public AbapWorkTreeManager(ZipToGitImporter zipImporter, ILogger logger) throws GitBridgeException {
		this.zipImporter = zipImporter;
		this.logger = logger;
		reset();
	}

	/** Re-reads the source files of the work tree. */
	public void reset() throws GitBridgeException {
		elementsByPath.clear();
		Path workTree = zipImporter.getWorkTree().toPath();
		try (Stream<Path> files = Files.walk(workTree)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String path = workTree.relativize(file).toString().replace('\\', '/');
				if (!path.startsWith(".git/") && !CodeInspectorGitUtils.isCodeInspectorFile(path)) {
					try {
						elementsByPath.put(path, AbapCoreUtils.createElementNameFromPath(path));
					} catch (IllegalArgumentException e) {
						logger.warn("Ignoring file in work tree that is no ABAP element: " + path);
					}
				}
			}
		} catch (IOException e) {
			throw new GitBridgeException("Can not read the work tree " + workTree, e);
		}
	}

	/** Writes the ABAP sources of the export to the work tree and returns their work tree paths. */
	public List<String> extractZipAndUpdateWorkTreeMap(ZipFile zipFile) throws GitBridgeException {
		List<String> paths = new ArrayList<>();
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory() || !entry.getName().startsWith(AbapGitImporterUtils.ABAP_SOURCES_PREFIX)) {
				continue;
			}
			String path = zipImporter
					.transformPath(entry.getName().substring(AbapGitImporterUtils.ABAP_SOURCES_PREFIX.length()));
			File file = new File(zipImporter.getWorkTree(), path);
			if (!file.toPath().toAbsolutePath().normalize()
					.startsWith(zipImporter.getWorkTree().toPath().toAbsolutePath().normalize())) {
				String message = "Entry " + entry.getName() + " is outside of the work tree";
				throw new GitBridgeException(message, new IOException(message));
			}
			try {
				FileSystemUtils.ensureParentDirectoryExists(file);
				FileSystemUtils.writeFileBinary(file, FileSystemUtils.readStreamBinary(zipFile.getInputStream(entry)));
			} catch (IOException e) {
				throw new GitBridgeException("Can not extract " + entry.getName() + " to " + file, e);
			}
			try {
				elementsByPath.put(path, AbapCoreUtils.createElementNameFromPath(path));
			} catch (IllegalArgumentException e) {
				throw new GitBridgeException("No ABAP element: " + entry.getName(), e);
			}
			paths.add(path);
		}
		return paths;
	}

	/** Returns the elements of the work tree for which the given predicate on element and path holds. */
	public Set<UniqueAbapElementName> getElementsFromWorkTree(IElementPathPredicate predicate)
			throws GitBridgeException {
		Set<UniqueAbapElementName> result = new HashSet<>();
		for (Map.Entry<String, UniqueAbapElementName> entry : elementsByPath.entrySet()) {
			if (predicate.test(entry.getValue(), entry.getKey())) {
				result.add(entry.getValue());
			}
		}
		return result;
	}

	/** Returns the work tree paths of the given elements. */
	public List<String> getWorkTreePaths(Collection<UniqueAbapElementName> elements) {
		List<String> paths = new ArrayList<>();
		for (Map.Entry<String, UniqueAbapElementName> entry : elementsByPath.entrySet()) {
			if (elements.contains(entry.getValue())) {
				paths.add(entry.getKey());
			}
		}
		return paths;
	}

	/** Removes the files of the given elements from the work tree; returns the number of removed files. */
	public int removeElementsFromWorkTree(List<UniqueAbapElementName> elements) throws GitBridgeException {
		List<String> paths = getWorkTreePaths(elements);
		for (String path : paths) {
			deleteFile(path);
			deleteFile(CodeInspectorGitUtils.buildCodeInspectorFileName(path));
			elementsByPath.remove(path);
		}
		if (!paths.isEmpty()) {
			zipImporter.update();
		}
		return paths.size();
	}

	/** Moves the files of the given element from the move's source package path to its destination path. */
	public void moveElement(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		for (String path : getWorkTreePaths(List.of(element))) {
			if (path.startsWith(move.getSourcePath() + "/")) {
				movePathAndResults(path, move.getDestinationPath() + path.substring(move.getSourcePath().length()));
			} else {
				logger.warn("File " + path + " of moved element " + element + " is not in " + move.getSourcePath());
			}
		}
		zipImporter.update();
	}

	/** Moves all files below the given source path to the destination path. */
	public void movePath(String sourcePath, String destinationPath) throws GitBridgeException {
		for (String path : new ArrayList<>(elementsByPath.keySet())) {
			if (path.startsWith(sourcePath + "/")) {
				movePathAndResults(path, destinationPath + path.substring(sourcePath.length()));
			}
		}
		zipImporter.update();
	}

	/** Moves a source file and its Code Inspector results. */
	private void movePathAndResults(String from, String to) throws GitBridgeException {
		moveFile(from, to);
		File results = new File(zipImporter.getWorkTree(), CodeInspectorGitUtils.buildCodeInspectorFileName(from));
		if (results.exists()) {
			moveFile(CodeInspectorGitUtils.buildCodeInspectorFileName(from),
					CodeInspectorGitUtils.buildCodeInspectorFileName(to));
		}
		elementsByPath.put(to, elementsByPath.remove(from));
	}

	/** Moves a file of the work tree. */
	private void moveFile(String from, String to) throws GitBridgeException {
		File target = new File(zipImporter.getWorkTree(), to);
		try {
			FileSystemUtils.ensureParentDirectoryExists(target);
			FileSystemUtils.renameFileTo(new File(zipImporter.getWorkTree(), from), target);
		} catch (IOException e) {
			throw new GitBridgeException("Can not move " + from + " to " + to, e);
		}
	}

	/** Deletes a file of the work tree, if it exists. */
	private void deleteFile(String path) throws GitBridgeException {
		File file = new File(zipImporter.getWorkTree(), path);
		if (!file.exists()) {
			return;
		}
		try {
			FileSystemUtils.deleteFile(file);
		} catch (IOException e) {
			throw new GitBridgeException("Can not delete " + path, e);
		}
	}

	/** A condition on an element of the work tree and the path of its source file. */
	@FunctionalInterface
	public interface IElementPathPredicate {

		/** Returns whether the condition holds for the element and its path. */
		boolean test(UniqueAbapElementName element, String path) throws GitBridgeException;
	}
}
