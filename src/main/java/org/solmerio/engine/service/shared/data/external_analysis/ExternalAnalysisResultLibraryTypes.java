/*
 * Holds a set of library type names as an analysis result, read back through an unmodifiable view.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ExternalAnalysisResult} for a set of library-types.
 */
public class ExternalAnalysisResultLibraryTypes extends ExternalAnalysisResult<Set<String>> {

	private static final long serialVersionUID = 1L;

	private final Set<String> libraryTypes;

	public ExternalAnalysisResultLibraryTypes(Collection<String> libraryTypes) {
		// The TreeSet copy drops duplicates and keeps names in natural string order; for example,
		// input [b, a, b] is stored as [a, b].
		this.libraryTypes = new TreeSet<>(libraryTypes);
	}

	@Override
	public Set<String> getData() {
		return CollectionUtils.asUnmodifiable(libraryTypes);
	}

}
