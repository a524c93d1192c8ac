/*
 * Passes the raw bytes of an analysis profile file to AnalysisProfileUtils, together with an index
 * and the global partition, both derived from the main storage system provider; the specification
 * loader is forwarded unchanged.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/** File loader for analysis profiles (*.tsanalysisprofile): validates the profile and stores it. */
public class AnalysisProfileLoader extends BinaryConfigurationLoaderBase {

	/** {@inheritDoc} */
	@Override
	protected void createConfiguration(IStorageSystemProvider mainStorageSystemProvider,
			SpecificationLoader specificationLoader, byte[] fileContent) throws StorageException, ServiceException {
		// The index and the global partition come from the same provider, and any StorageException
		// or ServiceException raised by the utility reaches the caller uncaught.
		AnalysisProfileUtils.createAnalysisProfile(fileContent,
				IndexUtils.openAnalysisProfileIndex(mainStorageSystemProvider), specificationLoader,
				IndexUtils.getGlobalPartition(mainStorageSystemProvider));
	}
}
