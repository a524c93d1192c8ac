/*
 * Passes the raw bytes of a metric threshold configuration file to
 * MetricThresholdConfigurationUtils, along with a threshold index opened from the global partition
 * of the main storage and that partition itself; the specification loader is forwarded unchanged.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/** File loader for metric threshold configurations (*.tsthresholds): validates the configuration and stores it. */
public class MetricThresholdConfigurationLoader extends BinaryConfigurationLoaderBase {

	/** {@inheritDoc} */
	@Override
	protected void createConfiguration(IStorageSystemProvider mainStorageSystemProvider,
			SpecificationLoader specificationLoader, byte[] fileContent) throws StorageException, ServiceException {
		// The partition is looked up once and used twice: to open the index and as the storage
		// system argument of the creation call.
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(mainStorageSystemProvider);
		// Opening the index from this partition keeps the index and the storage system handed to
		// the utility in the same partition.
		MetricThresholdConfigurationIndex index = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
		// Any StorageException or ServiceException from the utility is not caught here and reaches
		// the caller.
		MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(fileContent, index, specificationLoader,
				null, true, globalStorageSystem);
	}
}
