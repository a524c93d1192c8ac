package org.solmerio.engine.index.option;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Global index holding the server options (category "server"), accessed through
 * the {@link ServerOptionRegistry}.
 */
@AIndex(name = ServerOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP })
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "server-options";

	/** Constructor. */
	public ServerOptionIndex(IStore store) {
		super(store);
	}
}
