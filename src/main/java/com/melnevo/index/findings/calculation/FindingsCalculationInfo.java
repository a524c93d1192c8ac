package com.melnevo.index.findings.calculation;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.logging.ILogger;

/** What a calculation of findings (deltas, summaries) works on: the project's storage and a logger. */
public class FindingsCalculationInfo {

	/** The name of the project. */
	private final String projectName;

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The provider of the root storage systems. */
	private final IStorageSystemProvider rootStorageSystemProvider;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public FindingsCalculationInfo(String projectName, SchemaAwareStorageSystem projectStorageSystem,
			IStorageSystemProvider rootStorageSystemProvider, ILogger logger) {
		this.projectName = projectName;
		this.projectStorageSystem = projectStorageSystem;
		this.rootStorageSystemProvider = rootStorageSystemProvider;
		this.logger = logger;
	}

	/** Constructor for the project of a service call. */
	public FindingsCalculationInfo(ISolmeRioServiceInfo serviceInfo) {
		this(serviceInfo.getProjectName(), serviceInfo.getProjectStorageSystem(),
				serviceInfo.getRootStorageSystemProvider(), serviceInfo.getLogger());
	}

	/** Returns the name of the project. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the storage system of the project. */
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** Returns the provider of the root storage systems. */
	public IStorageSystemProvider getRootStorageSystemProvider() {
		return rootStorageSystemProvider;
	}

	/** Returns the logger. */
	public ILogger getLogger() {
		return logger;
	}
}
