package org.solmerio.engine.persistence.distribution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** {@link ILockProvider} with reentrant locks local to this process. */
public class LocalLockProvider implements ILockProvider {

	/** The locks by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return locks.computeIfAbsent(name, x -> new ReentrantLock());
	}
}
