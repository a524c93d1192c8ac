package com.melnevo.index.configuration;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;

/** Versions of the XML form of the {@link AnalysisProfile}. */
public enum EAnalysisProfileVersion implements IXmlFileVersion<AnalysisProfile> {

	/** The initial version. */
	VERSION_1 {
		/** {@inheritDoc} */
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	};

	/** The current version. */
	public static final EAnalysisProfileVersion CURRENT_VERSION = values()[values().length - 1];
}
