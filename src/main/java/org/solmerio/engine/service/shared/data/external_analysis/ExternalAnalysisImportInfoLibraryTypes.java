/*
 * Holds a set of library type names for one uniform path and turns it into an
 * ExternalAnalysisResultLibraryTypes.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ExternalAnalysisImportInfo} class for lists of library types.
 */
public class ExternalAnalysisImportInfoLibraryTypes
		extends ExternalAnalysisImportInfo<Set<String>> {

	private static final long serialVersionUID = 1L;

	private final Set<String> libraryTypes;

	public ExternalAnalysisImportInfoLibraryTypes(String uniformPath,
			Collection<String> libraryTypes) {
		super(uniformPath);
		// Copying into a HashSet drops duplicate names and separates the stored set from the
		// caller's collection; getData then exposes it only through an unmodifiable view.
		this.libraryTypes = new HashSet<>(libraryTypes);
	}

	@Override
	public Set<String> getData() {
		return CollectionUtils.asUnmodifiable(libraryTypes);
	}

	@Override
	public ExternalAnalysisResultLibraryTypes createAnalysisResult() {
		return new ExternalAnalysisResultLibraryTypes(libraryTypes);
	}

}
