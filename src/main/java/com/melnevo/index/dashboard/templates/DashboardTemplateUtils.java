package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.MelnevoVersionContainer;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;

/**
 * Utility class that helps to read templates from xml and save them into a {@link DashboardTemplateIndex}.
 */
public class DashboardTemplateUtils {

	public static final String DASHBOARD_DESCRIPTOR = "dashboard descriptor";

	/**
	 * Import dashboard templates from XML to the given storage system. Takes XML as byte array to be imported into storage.
	 */
	public static void saveDashboardTemplate(byte[] parsedXML, SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws StorageException, InternalServiceException {
		// The descriptor is read against the last constant of EDashboardTemplateDescriptorVersion,
		// so appending a version constant changes what this import expects.
		DashboardTemplateDescriptor descriptor = MelnevoVersionContainer.fromXml(parsedXML,
				DashboardTemplateDescriptor.class, EDashboardTemplateDescriptorVersion.CURRENT_VERSION, DASHBOARD_DESCRIPTOR);

		// The qualified name is the key in the global index, so templates with the same qualified
		// name map to the same entry.
		String fullName = descriptor.getQualifiedName();

		DashboardTemplateIndex index = schemaAwareStorageSystem.openGlobalIndex(DashboardTemplateIndex.class, null);
		index.setValue(fullName, descriptor);
	}
}
