/*
 * Hands out Hazelcast locks by name, so callers sharing one cluster coordinate through the same
 * named lock.
 */
package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/** {@link ILockProvider} backed by Hazelcast. */
public class HazelcastLockProvider implements ILockProvider {

	/** Hazelcast instance. */
	private final HazelcastInstance hazelcastInstance;

	/** Constructor. */
	public HazelcastLockProvider(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		// Every call with the same name on members of one cluster refers to the same cluster-wide
		// lock.
		return hazelcastInstance.getLock(name);
	}
}
