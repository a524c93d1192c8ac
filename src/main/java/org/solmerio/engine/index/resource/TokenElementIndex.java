package org.solmerio.engine.index.resource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The content of a project: the scanned token elements (source files) by their
 * uniform path.
 */
@AIndex(name = "content", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TokenElementIndex extends SerializationBasedValueIndexBase<TokenElementInfo>
		implements IProjectIndex {

	/** Constructor. */
	public TokenElementIndex(IStore store) {
		super(store);
	}

	/** Returns those of the given paths for which the index holds an element. */
	public Set<String> getContainedKeys(List<String> paths) throws StorageException {
		Set<String> result = new HashSet<>();
		List<TokenElementInfo> values = getValues(paths);
		for (int i = 0; i < paths.size(); i++) {
			if (values.get(i) != null) {
				result.add(paths.get(i));
			}
		}
		return result;
	}
}
