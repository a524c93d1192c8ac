package com.melnevo.index.simulink.tracing;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of the abbreviations (such as <code>&lt;S1&gt;</code>) that code generated from Simulink models uses for
 * block paths in its trace links. Keys and values are prefixed with the model name:
 * <code>model/abbreviation</code> maps to <code>model/destination</code>.
 */
public class TracelinkAbbreviationIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** Constructor. */
	public TracelinkAbbreviationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the given link (whose first segment is the abbreviation in angle brackets) with the abbreviation
	 * replaced by the path it stands for in the given model, or nothing if the abbreviation is unknown.
	 */
	public Optional<String> replaceAbbreviation(String link, String modelName, String abbreviation)
			throws StorageException {
		String destination = getValue(modelName + "/" + abbreviation);
		if (destination == null) {
			return Optional.empty();
		}
		if (destination.startsWith(modelName + "/")) {
			destination = destination.substring(modelName.length() + 1);
		}
		int separator = link.indexOf('/');
		if (separator < 0) {
			return Optional.of(destination);
		}
		return Optional.of(destination + link.substring(separator));
	}
}
