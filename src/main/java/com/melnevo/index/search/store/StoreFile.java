package com.melnevo.index.search.store;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/** Delegate of {@link StoreDirectory} representing a single file. */
class StoreFile implements Serializable {

	/** UID for serialization. */
	private static final long serialVersionUID = 1L;

	/** Size of a single chunk. */
	static final int CHUNK_SIZE = 1024 * 1024;

	/** Name of this file. */
	private final String name;

	/** The current file length. */
	private long fileLength;

	/** Number of allocated chunks. */
	private int numChunks;

	/** The chunks. */
	private transient List<StoreChunk> chunks;

	/** Store used for back storage. */
	private transient ConvenientStore store;

	/** Constructor. */
	public StoreFile(String name, ConvenientStore store) {
		this.name = name;
		init(store);
	}

	/** Initialize after deserialization. */
	public void init(ConvenientStore store) {
		this.store = store;

		chunks = new ArrayList<StoreFile.StoreChunk>();
		// Only numChunks and fileLength are serialized. This rebuilds one empty chunk per index,
		// and chunk data is fetched from the store on first read.
		for (int i = 0; i < numChunks; ++i) {
			chunks.add(new StoreChunk(i));
		}
	}

	/** Returns the file length. Never serializes or deserializes anything. */
	public long getLength() {
		return fileLength;
	}

	/** Removes all chunks of this file. */
	public void delete() throws StorageException {
		List<String> keys = new ArrayList<String>();
		for (StoreChunk chunk : chunks) {
			keys.add(chunk.getStorageKey());
			// Dropping both cached arrays makes later reads go to the store, where the keys
			// removed below no longer exist.
			chunk.dataHardRef = null;
			chunk.dataSoftRef = null;
		}
		store.removeWithStrings(keys);
	}

	/** Persists all data for this file. */
	public void persist() throws StorageException {
		PairList<String, byte[]> values = new PairList<String, byte[]>();
		for (StoreChunk chunk : chunks) {
			if (chunk.dirty) {
				// getWritableData is the only place that sets dirty, and it always leaves a hard
				// reference; only this loop clears both together.
				CCSMAssert.isTrue(chunk.dataHardRef != null, "Dirty chunk must have data!");
				values.add(chunk.getStorageKey(), chunk.dataHardRef);
				// release hard ref
				chunk.dataHardRef = null;
				chunk.dirty = false;
			}
		}
		store.putWithStrings(values);
	}

	/** Returns, or potentially allocates a certain chunk for this file. */
	private StoreChunk getChunk(int chunkIdx) {
		// Allocates every missing chunk up to chunkIdx, which keeps indices contiguous. For
		// example, position 3,500,000 maps to chunk 3, so chunks 1 to 3 are added if only chunk 0
		// exists.
		while (chunks.size() <= chunkIdx) {
			chunks.add(new StoreChunk(chunks.size()));
			numChunks = chunks.size();
		}
		return chunks.get(chunkIdx);
	}

	/** Opens this instance to be accessed as {@link IndexOutput}. */
	public IndexOutput openIndexOutput() {
		return new StoreIndexOutput();
	}

	/** Opens this instance to be accessed as {@link IndexInput}. */
	public IndexInput openIndexInput() {
		return new StoreIndexInput();
	}

	/** Represents a single chunk in a file. */
	private class StoreChunk {

		/** The unique index of this chunk within this file. */
		private final int index;

		/** Hard reference to data. Cleared on persist. */
		private byte[] dataHardRef;

		/** Soft reference to data. */
		private SoftReference<byte[]> dataSoftRef;

		/** Change flag. */
		private boolean dirty;

		/** Constructor. */
		public StoreChunk(int index) {
			this.index = index;
		}

		/** The store key for this chunk. */
		public String getStorageKey() {
			// For example, chunk 2 of file "_0.cfs" is stored under "_0.cfs##2".
			return name + "##" + index;
		}

		/** Returns a non-NULL data array which may be written. */
		public byte[] getWritableData() {
			// Any write access marks the chunk dirty, so the next persist writes the whole chunk
			// array.
			dirty = true;

			// try to obtain writable data
			if (dataHardRef == null && dataSoftRef != null) {
				dataHardRef = dataSoftRef.get();
			}
			if (dataHardRef == null) {
				// Always a full CHUNK_SIZE array, so each stored chunk is 1,048,576 bytes even
				// when the file ends partway through it.
				dataHardRef = new byte[CHUNK_SIZE];
				dataSoftRef = new SoftReference<byte[]>(dataHardRef);
			}

			return dataHardRef;
		}

		/** Returns a non-NULL data array. */
		public byte[] getReadableData() throws IOException {
			if (dataHardRef != null) {
				// at this point the data is always dirty, but this may change at
				// a later point
				return dataHardRef;
			}

			// try to obtain soft referenced data
			if (dataSoftRef != null) {
				byte[] data = dataSoftRef.get();
				if (data != null) {
					return data;
				}
			}

			try {
				// get data from store
				byte[] data = store.getWithString(getStorageKey());
				if (data == null) {
					// note: reaching this path means that a file was deleted
					// WHILE READING. If this happens, we are out of luck anyway
					// and this potentially happened without stopping the search
					// engine. Returning null would anyway lead to NPEs right
					// here, or probably even in other locations.
					throw new EOFException("Reached end of file!");
				}
				dataSoftRef = new SoftReference<byte[]>(data);
				return data;
			} catch (StorageException e) {
				throw new IOException(e);
			}
		}
	}

	/** {@link IndexOutput} using a {@link StoreFile} as its backend. */
	private class StoreIndexOutput extends IndexOutput {

		/** Current file pointer. */
		private long filePointer;

		/** {@inheritDoc} */
		@Override
		public void close() throws IOException {
			try {
				// Writes the dirty chunks only; the directory's file list still needs
				// StoreDirectory.persist().
				StoreFile.this.persist();
			} catch (StorageException e) {
				throw new IOException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void flush() {
			// nothing to do here
		}

		/** {@inheritDoc} */
		@Override
		public long getFilePointer() {
			return filePointer;
		}

		/** {@inheritDoc} */
		@Override
		public long length() {
			return StoreFile.this.fileLength;
		}

		/** {@inheritDoc} */
		@Override
		public void seek(long pos) {
			filePointer = pos;
		}

		/** {@inheritDoc} */
		@Override
		public void writeByte(byte b) {
			StoreChunk chunk = StoreFile.this.getChunk((int) (filePointer / CHUNK_SIZE));
			// For example, position 1,048,577 lands in chunk 1 at offset 1.
			chunk.getWritableData()[(int) (filePointer % CHUNK_SIZE)] = b;
			filePointer += 1;
			// The length grows only when writing past the current end; overwriting after a
			// backward seek keeps it unchanged.
			StoreFile.this.fileLength = Math.max(StoreFile.this.fileLength, filePointer);
		}

		/** {@inheritDoc} */
		@Override
		public void writeBytes(byte[] b, int offset, int length) {
			int remainingBytes = length;
			while (remainingBytes > 0) {
				StoreChunk chunk = StoreFile.this.getChunk((int) (filePointer / CHUNK_SIZE));
				int startInChunk = (int) (filePointer % CHUNK_SIZE);
				// number of writable bytes left in chunk
				int available = CHUNK_SIZE - startInChunk;
				// Splits writes at chunk borders. From position 1,048,000, a 1,000-byte write puts
				// 576 bytes into chunk 0 and 424 into chunk 1.
				int nextWriteSize = Math.min(remainingBytes, available);

				// copy all available data from array into chunk
				System.arraycopy(b, offset, chunk.getWritableData(), startInChunk, nextWriteSize);
				filePointer += nextWriteSize;
				remainingBytes -= nextWriteSize;
				offset += nextWriteSize;
			}

			// update file length for new buffers
			StoreFile.this.fileLength = Math.max(StoreFile.this.fileLength, filePointer);
		}

	}

	/** {@link IndexInput} using a {@link StoreFile} as its backend. */
	private class StoreIndexInput extends IndexInput {

		/** Current file pointer. */
		private long filePointer;

		/** Constructor. Sets the file name as resource description. */
		protected StoreIndexInput() {
			super(StoreFile.this.name);
		}

		/** {@inheritDoc} */
		@Override
		public void close() {
			// nothing to do here
		}

		/** {@inheritDoc} */
		@Override
		public long getFilePointer() {
			return filePointer;
		}

		/** {@inheritDoc} */
		@Override
		public long length() {
			return StoreFile.this.fileLength;
		}

		/** {@inheritDoc} */
		@Override
		public void seek(long pos) {
			// Positions from zero up to and including the file length pass, so seeking to the end
			// of the file, or to zero on an empty file, is allowed.
			CCSMAssert.isTrue(pos >= 0 && pos <= StoreFile.this.fileLength, "Invalid seek position: " + pos);
			filePointer = pos;
		}

		/** {@inheritDoc} */
		@Override
		public byte readByte() throws IOException {
			// Checked first so that getChunk below never allocates a chunk beyond the end of the
			// file.
			if (filePointer >= fileLength) {
				throw new EOFException();
			}
			StoreChunk chunk = StoreFile.this.getChunk((int) (filePointer / CHUNK_SIZE));
			byte result = chunk.getReadableData()[(int) (filePointer % CHUNK_SIZE)];
			++filePointer;
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public void readBytes(byte[] b, int offset, int length) throws IOException {
			CCSMAssert.isTrue(length >= 0, "May not read negative length: " + length);
			int remainingBytes = length;
			while (remainingBytes > 0) {
				if (filePointer >= fileLength) {
					throw new EOFException();
				}

				// read from current chunk
				StoreChunk chunk = StoreFile.this.getChunk((int) (filePointer / CHUNK_SIZE));
				int startInChunk = (int) (filePointer % CHUNK_SIZE);
				// number of readable bytes left in chunk
				int available = CHUNK_SIZE - startInChunk;
				int nextReadSize = Math.min(remainingBytes, available);

				// copy over data
				System.arraycopy(chunk.getReadableData(), startInChunk, b, offset, nextReadSize);
				filePointer += nextReadSize;
				remainingBytes -= nextReadSize;
				offset += nextReadSize;
			}
		}
	}

}
