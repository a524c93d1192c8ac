package com.melnevo.index.search.store;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of Lucene's {@link Directory} interface based on the
 * store. This is used instead of the FSDirectory of Lucene.
 */
public class StoreDirectory extends Directory {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(StoreDirectory.class);

	/** Special key for file list. */
	private static final String ALL_FILES_KEY = "###all-files###";

	/** Store used for back storage. */
	private final ConvenientStore store;

	/** Map of all files part of the index. */
	private HashMap<String, StoreFile> allFiles;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	public StoreDirectory(ConvenientStore store) throws StorageException {
		this.store = store;
		// The whole file map is kept as one serialized value under ALL_FILES_KEY; the null check
		// below covers a store that holds no such value yet.
		allFiles = (HashMap<String, StoreFile>) StorageUtils.deserialize(store.getWithString(ALL_FILES_KEY));

		// as its transient field, init needs to be called for each "grabbed"
		// StoredFile instance
		if (allFiles == null) {
			allFiles = new HashMap<String, StoreFile>();
		}
		for (StoreFile file : allFiles.values()) {
			file.init(store);
		}

		try {
			// SingleInstanceLockFactory keeps its locks in this object's memory, so index locks
			// only guard writers that share this one StoreDirectory.
			setLockFactory(new SingleInstanceLockFactory());
		} catch (IOException e) {
			// this can not occur in practice
			throw new AssertionError("Unexpected exception thrown!", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public IndexOutput createOutput(String name, IOContext context) {
		StoreFile file = allFiles.get(name);
		// if the file already exists, there is something strange going on...
		if (file != null) {
			// Deleting first removes the old chunks from the store. The new file reuses the same
			// chunk keys, so a shorter rewrite would otherwise leave stale trailing chunks.
			deleteFile(name);
		}
		file = new StoreFile(name, store);
		allFiles.put(name, file);
		return file.openIndexOutput();
	}

	/** {@inheritDoc} */
	@Override
	public void deleteFile(String name) {
		// The file leaves the map before its chunks are deleted, so even if storage fails below,
		// the file is no longer listed.
		StoreFile file = allFiles.remove(name);
		if (file != null) {
			try {
				file.delete();
			} catch (StorageException e) {
				// we have already removed the file from the list, so this is all
				// we can do for now
				LOGGER.warn("Failed to clean up chunks of deleted file " + name, e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean fileExists(String name) {
		return allFiles.containsKey(name);
	}

	/** {@inheritDoc} */
	@Override
	public long fileLength(String name) throws IOException {
		if (allFiles.containsKey(name)) {
			return allFiles.get(name).getLength();
		}
		throw new FileNotFoundException(name);
	}

	/** {@inheritDoc} */
	@Override
	public String[] listAll() {
		return CollectionUtils.toArray(allFiles.keySet(), String.class);
	}

	/** {@inheritDoc} */
	@Override
	public IndexInput openInput(String name, IOContext context) throws IOException {
		StoreFile file = allFiles.get(name);
		if (file == null) {
			throw new FileNotFoundException(name);
		}
		return file.openIndexInput();
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// do nothing
	}

	/** {@inheritDoc} */
	@Override
	public void sync(Collection<String> names) throws IOException {
		// enforce writing to store at this point
		try {
			for (String name : names) {
				StoreFile file = allFiles.get(name);
				if (file != null) {
					// Names not in the map are skipped. Only chunk data is written here; the file
					// list reaches the store only through persist().
					file.persist();
				}
			}
		} catch (StorageException e) {
			throw new IOException(e);
		}
	}

	/** Persists this directory. */
	public void persist() throws StorageException {
		store.putWithString(ALL_FILES_KEY, StorageUtils.serialize(allFiles));
	}

	/** Checks if any files are present, i.e. if this directory contains data. */
	public boolean containsFiles() throws StorageException {
		// Checks the stored key, not the in-memory map. This is true once persist() has run, even
		// for an empty list, and false before that.
		return store.getWithString(ALL_FILES_KEY) != null;
	}

}
