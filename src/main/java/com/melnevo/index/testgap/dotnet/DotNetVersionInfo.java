package com.melnevo.index.testgap.dotnet;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Contains information containing the version of an assembly in a single deployment for a specific commit. */
public class DotNetVersionInfo implements Serializable {

	/**
	 * Stored instances are serialized; incompatible field changes need a new value here.
	 */
	private static final long serialVersionUID = 1L;

	private final String name;
	private final CommitDescriptor commit;

	/**
	 * @param name
	 *            the version of the assembly
	 * @param commit
	 *            timestamp under which the version was stored
	 */
	public DotNetVersionInfo(String name, CommitDescriptor commit) {
		this.name = name;
		this.commit = commit;
	}

	/** @return the version of the assembly */
	public String getName() {
		return name;
	}

	/** @return the timestamp under which the version was stored */
	public CommitDescriptor getTimestamp() {
		return commit;
	}

	@Override
	public String toString() {
		// Format is name@commit, for example "1.2.0@" followed by the commit in service-call
		// format.
		return name + "@" + commit.toServiceCallFormat();
	}
}
