package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class of the indexes that store {@link IOption}s. Keys are built by the
 * {@link OptionRegistryBase} from the option category, the option name and the
 * optional selector of multi options.
 */
public abstract class OptionIndexBase extends SerializationBasedValueIndexBase<IOption> {

	/** Constructor. */
	protected OptionIndexBase(IStore store) {
		super(store);
	}
}
