package com.melnevo.service.testgap.upload;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

/**
 * Base class of the services that upload the mapping of .NET methods to source locations; their results
 * go to the store of the method mappings.
 */
public abstract class DotNetMappingServiceBase extends ExternalUploadServiceBase {

	/** {@inheritDoc} */
	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}
}
