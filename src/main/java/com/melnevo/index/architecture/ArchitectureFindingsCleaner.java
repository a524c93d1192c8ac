package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;

/**
 * Removes the architecture findings of deleted files. The architecture analysis stores its findings in one partition
 * per architecture and only rewrites the entries of existing files, so the entries of deleted files are removed here.
 */
@ASolmeRioProcessor(description = "Removes the architecture findings of deleted files.")
public class ArchitectureFindingsCleaner extends ContentIndexInputProcessorBase {

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index holding the architecture findings.")
	public FindingsIndex findingsIndex;

	/** The index of the architectures, whose paths are the findings partitions. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "r-index", description = "The index of the architectures.")
	public ArchitectureReferenceIndex architectureIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> deletedFiles = contentDelta.getDeletedKeysAsStrings();
		if (deletedFiles.isEmpty()) {
			return null;
		}
		for (String architecture : architectureIndex.getAllKeys()) {
			findingsIndex.removeFindings(architecture, deletedFiles);
		}
		return null;
	}
}
