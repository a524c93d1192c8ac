package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;

/**
 * Base class of privileged triggers that are scheduled by a server option (e.g. a schedule for
 * backups or synchronizations). The job's parameter is the full name of the triggering option:
 * its name and, for multi options, the selector.
 */
public abstract class OptionScheduledTriggerBase extends PrivilegedTriggerBase {

	/** Returns the value of the server option that scheduled this job. */
	protected <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
		ImmutablePair<String, String> nameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(jobDescriptor.getParameter());
		ServerOptionIndex optionIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider, ServerOptionIndex.class);
		return ServerOptionRegistry.getInstance().getServerMultiOption(nameAndSelector.getFirst(),
				nameAndSelector.getSecond(), optionClass, optionIndex);
	}
}
