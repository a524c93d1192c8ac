package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Server option restricting what users see of the data of other users. */
@AOptionCategory(category = EOptionCategory.SERVER)
public class DataPrivacyOption implements IOption {

	/** The name of the option. */
	public static final String OPTION_NAME = "data.privacy";

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether developers see only their own commits in the repository log. */
	@AOptionFieldDescription(description = "Users without permission to view all user data see only their own commits")
	public boolean limitDevelopersLogToOwnCommits = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return null;
	}

	/** Returns the option stored in the given global storage system (or the default). */
	public static DataPrivacyOption getDataPrivacyOption(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME, DataPrivacyOption.class,
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null));
	}
}
