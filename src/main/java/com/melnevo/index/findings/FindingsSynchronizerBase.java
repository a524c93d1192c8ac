package com.melnevo.index.findings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexSynchronizer;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class for processors that report findings to the Melnevo finding index. This takes care of synchronizing the
 * set of findings to remove outdated findings.
 */
public abstract class FindingsSynchronizerBase extends ContentIndexInputProcessorBase {

	/** Index to synchronize findings to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** Index to access findings groups from */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** Index to lookup paths from. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
	public PathLookupIndex pathLookupIndex;

	/** Builds a map from uniform path to token element. */
	private static Map<String, TokenElementInfo> buildTokenElementMap(List<TokenElementInfo> values) {
		// If several values share a uniform path, the last one wins.
		Map<String, TokenElementInfo> tokenElements = new HashMap<>();
		for (TokenElementInfo value : values) {
			tokenElements.put(value.getUniformPath(), value);
		}
		return tokenElements;
	}

	/**
	 * Synchronizes the given findings to the given findings partition. Findings of deleted files are removed and the
	 * findings of all added or changed files are replaced.
	 */
	protected void synchronizeFindings(ListMap<String, IndexFinding> findings, String findingIndexPartition)
			throws StorageException {

		// Deletions are applied first, and also when nothing was added or changed, so findings of
		// removed files do not outlive them.
		findingsIndex.removeFindings(findingIndexPartition, contentDelta.getDeletedKeysAsStrings());

		// With no added or changed files there is nothing to replace, and setFindings is not
		// called.
		if (contentDelta.getAddedOrChangedKeysAsStrings().isEmpty()) {
			return;
		}

		Map<String, TokenElementInfo> tokenElements = buildTokenElementMap(
				contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings()));

		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		for (String uniformPath : contentDelta.getAddedOrChangedKeysAsStrings()) {
			// Every added or changed path must have a content entry here. Its text drives the
			// line-to-offset conversion for that file's findings.
			LineOffsetConverter converter = new LineOffsetConverter(tokenElements.get(uniformPath).getText());
			// Paths without findings still get an entry with an empty list, so setFindings
			// receives every changed path.
			List<IndexFinding> findingList = findings.getCollectionOrEmpty(uniformPath);

			ArrayList<IndexFinding> indexFindings = new ArrayList<>();

			for (IndexFinding indexFinding : findingList) {
				// Offsets that are missing, such as the -1 from line-only locations, are computed
				// from the file text.
				IndexFindingUtils.fillInMissingOffsets(indexFinding,
						tokenElements.get(indexFinding.getLocation().getUniformPath()).getText(), converter,
						getLogger());

				indexFindings.add(indexFinding);
			}

			values.add(uniformPath, indexFindings);
		}

		// All changed paths are written in one call together with the current findings schema.
		findingsIndex.setFindings(findingIndexPartition, values, findingsSchemaIndex.getFindingsSchema());
	}

	/** Synchronizes findings based on a tagged resource tree using a {@link FindingsIndexSynchronizer} processor. */
	protected void synchronizeFindings(ITokenResource findingsScope, String readKey, String findingIndexPartition)
			throws SolmeRioException {
		// A fresh synchronizer is configured with this processor's indexes and content delta.
		// readKey names the key under which the analyzers stored findings on the resources.
		FindingsIndexSynchronizer findingsIndexSynchronizer = new FindingsIndexSynchronizer();
		findingsIndexSynchronizer.init(getProcessorInfo());
		findingsIndexSynchronizer.setRoot(findingsScope);
		findingsIndexSynchronizer.index = findingsIndex;
		findingsIndexSynchronizer.schemaIndex = findingsSchemaIndex;
		findingsIndexSynchronizer.readKey = readKey;
		findingsIndexSynchronizer.changes = contentDelta;
		findingsIndexSynchronizer.findingIndexPartition = findingIndexPartition;

		findingsIndexSynchronizer.process();
	}
}
