package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Server option with the contact of the administrator, shown to users in case of trouble. */
@AOptionCategory(category = EOptionCategory.SERVER)
public class AdminContactUrlOption implements IOption {

	/** The name of the option. */
	public static final String OPTION_NAME = "admin.contact";

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The contact (a URL or mail address); empty if none. */
	@AOptionFieldDescription(description = "URL or mail address at which users reach the administrator")
	public String adminContactUrl = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return null;
	}

	/** Returns the contact of the administrator (empty if none is configured). */
	public static String getAdministratorContactInformation(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME, AdminContactUrlOption.class,
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null)).adminContactUrl;
	}
}
