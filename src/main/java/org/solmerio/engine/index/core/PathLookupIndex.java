package org.solmerio.engine.index.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Finds the uniform paths of a project for paths from outside (reports, IDEs, reviews), which
 * share only a suffix with them. The paths are stored reversed, so all paths with a suffix are one
 * prefix scan. The index is branched: its state at a commit is read with the history of that commit.
 */
@AIndex(name = PathLookupIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class PathLookupIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "path-lookup";

	/** Constructor. */
	public PathLookupIndex(IStore store) {
		super(store);
	}

	/** Returns the key for the given (reversed) text. */
	private static byte[] reversedKey(String text) {
		return new StringBuilder(text).reverse().toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Adds the given uniform paths. */
	public void addPaths(Collection<String> uniformPaths) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		for (String path : uniformPaths) {
			values.add(reversedKey(path), new byte[0]);
		}
		store.put(values);
	}

	/** Removes the given uniform paths. */
	public void removePaths(Collection<String> uniformPaths) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (String path : uniformPaths) {
			keys.add(reversedKey(path));
		}
		store.remove(keys);
	}

	/** Returns all uniform paths that end with the given text. */
	public List<String> lookupSingleSuffix(String suffix) throws StorageException {
		List<String> result = new ArrayList<>();
		store.scanKeys(reversedKey(suffix), (key, value) -> {
			synchronized (result) {
				result.add(new StringBuilder(new String(key, StandardCharsets.UTF_8)).reverse().toString());
			}
		});
		return result;
	}

	/**
	 * Returns the longest suffix (whole path segments) of the given path that uniform paths end
	 * with, together with these paths.
	 */
	public Optional<Pair<String, List<String>>> lookupPath(String path) throws StorageException {
		String normalized = path.replace('\\', '/');
		while (normalized.startsWith("/")) {
			normalized = normalized.substring(1);
		}
		String suffix = normalized;
		while (!suffix.isEmpty()) {
			List<String> candidates = new ArrayList<>();
			for (String candidate : lookupSingleSuffix(suffix)) {
				if (candidate.length() == suffix.length()
						|| candidate.charAt(candidate.length() - suffix.length() - 1) == '/') {
					candidates.add(candidate);
				}
			}
			if (!candidates.isEmpty()) {
				return Optional.of(new Pair<>(suffix, candidates));
			}
			int separator = suffix.indexOf('/');
			if (separator < 0) {
				break;
			}
			suffix = suffix.substring(separator + 1);
		}
		return Optional.empty();
	}

	/** Returns the uniform path for the given path if it is the only one with the longest common suffix. */
	public Optional<String> lookupBestMatchForPath(String path, ILogger logger) throws StorageException {
		Optional<Pair<String, List<String>>> result = lookupPath(path);
		if (!result.isPresent()) {
			logger.warn("No file of the project matches " + path);
			return Optional.empty();
		}
		List<String> candidates = result.get().getSecond();
		if (candidates.size() > 1) {
			logger.warn("Several files of the project match " + path + ": " + candidates);
			return Optional.empty();
		}
		return Optional.of(candidates.get(0));
	}
}
