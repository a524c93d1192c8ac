package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Autocompleter deriving its rules from an index.
 */
public class IndexAutocompleter extends QueryAutocompleterBase {

	/** The index. */
	private final KeyedObjectIndexBase<?> index;

	/** The known attributes of the index (case-insensitive). */
	private CaseInsensitiveStringSet attributeNames = new CaseInsensitiveStringSet();

	/**
	 * Creates an autocompleter providing up to {@code maxSuggestions} for the
	 * provided index.
	 */
	public IndexAutocompleter(KeyedObjectIndexBase<?> index, int maxSuggestions) throws StorageException {
		super(maxSuggestions);
		this.index = index;

		// Attribute names are read only once here, so columns added to the index later are not
		// offered by this instance.
		attributeNames.addAll(index.getKnownColumns().extractFirstList());
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getAttributesStartingWith(String prefix) {
		String lowerCasePrefix = prefix.toLowerCase();
		// Matching ignores case, and the get lookup maps each hit back to its stored spelling.
		return CollectionUtils.filterAndMap(attributeNames, name -> name.toLowerCase().startsWith(lowerCasePrefix),
				attributeNames::get);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getValuesStartingWith(String attributeName, String prefix) {
		// reverse lookup for attributeName (this converts an ignored case into an
		// exact case while returning null if the name does not occur in the index)
		attributeName = attributeNames.get(attributeName);
		// An unknown attribute gives no values rather than an error.
		if (attributeName == null) {
			return Collections.emptyList();
		}

		String lowerCasePrefix = prefix.toLowerCase();
		try {
			// Values are fetched from the index on every call, not cached.
			return CollectionUtils.filter(index.getKnownValues(attributeName),
					value -> value.toLowerCase().startsWith(lowerCasePrefix));
		} catch (StorageException e) {
			// A storage failure only ends in no suggestions, so autocompletion never fails because
			// of the index.
			return Collections.emptyList();
		}
	}

}
