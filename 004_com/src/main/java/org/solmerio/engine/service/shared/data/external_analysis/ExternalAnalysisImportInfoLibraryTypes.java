package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Names of all library types in a code bundle
 */
public class ExternalAnalysisImportInfoLibraryTypes extends ExternalAnalysisImportInfo<Set<String>> {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The actual data */
	private final Set<String> libraryTypes;

	/** Constructor */
	public ExternalAnalysisImportInfoLibraryTypes(String uniformPath, Collection<String> libraryTypes) {
		super(uniformPath);
		// Copied into a set, so duplicate type names collapse and order is not kept. For example,
		// [a, b, a] becomes {a, b}.
		this.libraryTypes = new HashSet<String>(libraryTypes);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getData() {
		return CollectionUtils.asUnmodifiable(libraryTypes);
	}

}
