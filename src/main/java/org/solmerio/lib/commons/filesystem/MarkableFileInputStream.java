package org.solmerio.lib.commons.filesystem;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Wraps a {@link FileInputStream} so that it supports mark and reset (via
 * the file position), without buffering.
 */
public class MarkableFileInputStream extends FilterInputStream {

	/** The channel of the file. */
	private final FileChannel channel;

	/** The marked position. */
	private long mark = 0;

	/** Constructor. */
	public MarkableFileInputStream(FileInputStream stream) {
		super(stream);
		this.channel = stream.getChannel();
	}

	/** {@inheritDoc} */
	@Override
	public boolean markSupported() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void mark(int readlimit) {
		try {
			mark = channel.position();
		} catch (IOException e) {
			mark = -1;
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void reset() throws IOException {
		if (mark < 0) {
			throw new IOException("Mark could not be set");
		}
		channel.position(mark);
	}
}
