package org.solmerio.engine.service.external;

import java.util.Collection;

import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.core.core.APipelineSource;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLibraryTypes;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A provider for the types of external libraries: each leaf of the input is a
 * library (its id), whose types are the strings stored under
 * {@link #LIBRARY_TYPES_KEY}. They are uploaded below
 * {@link TypeIndex#LIBRARY_INFO_PREFIX}, where the architecture analysis reads
 * library types.
 */
public class ExternalLibraryInfoSupport
		extends ExternalAnalysisInfoProviderBase<ISolmeRioNode, ExternalAnalysisInfoSolmeRioNodeInput> {

	/** The key of a library node under which its types are stored. */
	public static final String LIBRARY_TYPES_KEY = "library-types";

	/** Adds a hierarchy of libraries. */
	@ASolmeRioParameter(name = "libraries", description = "Hierarchy whose leaves are libraries with their types under the key '"
			+ LIBRARY_TYPES_KEY + "'.")
	public void addLibraries(
			@ASolmeRioAttribute(name = "ref", description = "Reference to the generating processor.") @APipelineSource ISolmeRioNode root) {
		addInput(new ExternalAnalysisInfoSolmeRioNodeInput(root));
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos generateExternalAnalysisImportInfo(ILogger logger,
			ExternalAnalysisInfoSolmeRioNodeInput root, ISolmeRioNode library) {
		Object types = library.getValue(LIBRARY_TYPES_KEY);
		if (!(types instanceof Collection) || ((Collection<?>) types).isEmpty()) {
			return new ExternalAnalysisImportInfos();
		}
		@SuppressWarnings("unchecked")
		Collection<String> libraryTypes = (Collection<String>) types;
		return new ExternalAnalysisImportInfos(new ExternalAnalysisImportInfoLibraryTypes(
				TypeIndex.LIBRARY_INFO_PREFIX + library.getId(), libraryTypes));
	}
}
