package com.melnevo.index.parse_log;

import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * A log entry for a parser or scanner failure.
 */
public class DetailedParseLogEntry extends ParseLogIndexEntry implements Comparable<DetailedParseLogEntry> {

	private static final long serialVersionUID = 1L;

	/**
	 * Entries are ordered by commit, then uniform path, then line. Comparator.comparing does not
	 * accept null keys, so comparing an entry whose commit or path is null throws.
	 */
	private static final Comparator<DetailedParseLogEntry> PARSE_LOG_COMPARATOR = Comparator
			.comparing(DetailedParseLogEntry::getCommit)
			.thenComparing(DetailedParseLogEntry::getUniformPath)
			.thenComparing(DetailedParseLogEntry::getLineNumber);

	/** Path to the erroneous file. */
	private final String uniformPath;

	/** The commit in which the error occurred */
	private final CommitDescriptor commit;

	/** The line number at which the error occurred */
	private final int lineNumber;

	/**
	 * Creates a log entry.
	 */
	public DetailedParseLogEntry(String uniformPath, CommitDescriptor commit, int lineNumber, String message) {
		super(message);
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public CommitDescriptor getCommit() {
		return commit;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public int compareTo(DetailedParseLogEntry entry) {
		// Ordering follows the comparator above. Entries that compare as equal are still distinct
		// objects.
		return PARSE_LOG_COMPARATOR.compare(this, entry);
	}

}
