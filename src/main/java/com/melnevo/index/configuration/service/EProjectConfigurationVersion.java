package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/** Versions of the XML form of the {@link ProjectConfiguration}. */
public enum EProjectConfigurationVersion implements IXmlFileVersion<ProjectConfiguration> {

	/** The initial version. */
	VERSION_1 {
		/** {@inheritDoc} */
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	};

	/** The current version. */
	public static final EProjectConfigurationVersion CURRENT_VERSION = values()[values().length - 1];
}
