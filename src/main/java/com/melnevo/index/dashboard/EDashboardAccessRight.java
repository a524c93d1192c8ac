package com.melnevo.index.dashboard;

/** Access rights for dashboards that can be managed for each user or group. */
public enum EDashboardAccessRight {
	/** Read access. */
	READ,
	/** Read/write access. */
	READ_WRITE;

	/** Returns if this right includes the passed considerd right. */
	public boolean includes(EDashboardAccessRight consideredRight) {
		// READ_WRITE includes every right, and READ includes only itself. Any constant added later
		// falls into the default branch and includes only itself.
		switch (this) {
		case READ_WRITE:
			return true;
		default:
			return this == consideredRight;
		}
	}
}
