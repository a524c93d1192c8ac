package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/** Provides named locks, local to the process or distributed over a cluster. */
@FunctionalInterface
public interface ILockProvider {

	/** Returns the lock of the given name. Equal names return the same lock. */
	Lock obtainLock(String name);
}
