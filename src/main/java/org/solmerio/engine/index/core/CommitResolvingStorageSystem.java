package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Storage system of a project that reads an index at a commit which the index does not know at
 * the latest commit of the index before it (as resolved by the {@link CommitResolver}).
 */
public class CommitResolvingStorageSystem extends SchemaAwareStorageSystem {

	/** The resolver of the commits. */
	private final CommitResolver commitResolver;

	/** Constructor. */
	public CommitResolvingStorageSystem(IStorageSystem storageSystem, CommitResolver commitResolver)
			throws StorageException {
		super(storageSystem);
		this.commitResolver = commitResolver;
	}

	/** Opens the index, reading at the resolved commit for reads at a timestamp of a branch. */
	@Override
	public <T extends IStorageIndex> T openIndex(String indexName, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		if (historyAccessOption != null && !historyAccessOption.isReadHead()
				&& historyAccessOption.getBranchName() != null) {
			CommitDescriptor resolved = commitResolver.resolveCommit(historyAccessOption, indexClass, indexName, this);
			historyAccessOption = HistoryAccessOption.readTimestamp(resolved.getBranchName(), resolved.getTimestamp());
		}
		return super.openIndex(indexName, indexClass, historyAccessOption);
	}
}
