package org.solmerio.engine.index.option;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** An option whose validation needs access to the storage (e.g. other options or accounts). */
public interface IOptionWithStorageAwareValidation extends IOption {

	/** Validates the option; returns an error message or null if it is valid. */
	String validate(IStorageInfo storageInfo) throws StorageException;
}
