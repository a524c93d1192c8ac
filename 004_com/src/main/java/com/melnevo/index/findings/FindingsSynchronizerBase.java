/*
 * Writes analysis findings for the files of a content delta into one partition of the findings
 * index. One overload takes findings already grouped by uniform path. It first removes the
 * partition's findings for deleted files, then fills in missing offsets from each file's text and
 * stores everything with the current schema. The other overload hands a token-resource scope to a
 * FindingsIndexSynchronizer, configured with the same index, schema and delta plus the given read
 * key and partition.
 */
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

/** Base class for findings synchronizers. */
public abstract class FindingsSynchronizerBase extends ContentIndexInputProcessorBase {

	/** The index to synchronize the findings to. */

	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The {@link FindingsSchemaIndex} to read the findings schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex findingsSchemaIndex;

	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
	public PathLookupIndex pathLookupIndex;

	private static Map<String, TokenElementInfo> buildTokenElementMap(List<TokenElementInfo> values) {
		// Keys by uniform path; if two values share a path, the later one wins.
		Map<String, TokenElementInfo> tokenElements = new HashMap<>();
		for (TokenElementInfo value : values) {
			tokenElements.put(value.getUniformPath(), value);
		}
		return tokenElements;
	}

	/**
	 * Allows for finding synchronization from a producer for all files contained in a content delta.
	 * <p>
	 * Fills out any missing offsets in findings using the LineOffsetConverter before storing to the findingsIndex.
	 */
	protected void synchronizeFindings(ListMap<String, IndexFinding> findings, String findingIndexPartition)
			throws StorageException {
		// Deletions run before the empty check, so a delta with only deleted files still clears
		// their findings.
		findingsIndex.removeFindings(findingIndexPartition, contentDelta.getDeletedKeysAsStrings());
		if (findings.getKeys().isEmpty()) {
			return;
		}
		// Loads token elements only for added or changed keys; their text is used to fill in
		// offsets.
		Map<String, TokenElementInfo> tokenElements = buildTokenElementMap(
				contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings()));
		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		for (String uniformPath : findings.getKeys()) {
			// One converter per file, built from that file's text and shared by all its findings.
			LineOffsetConverter converter = new LineOffsetConverter(tokenElements.get(uniformPath).getText());
			List<IndexFinding> findingList = findings.getCollection(uniformPath);
			ArrayList<IndexFinding> indexFindings = new ArrayList<>();
			for (IndexFinding indexFinding : findingList) {
				// Offsets are filled from the text of the file named by the finding's own
				// location.
				IndexFindingUtils.fillInMissingOffsets(indexFinding,
						tokenElements.get(indexFinding.getLocation().getUniformPath()).getText(), converter,
						getLogger());
				indexFindings.add(indexFinding);
			}
			values.add(uniformPath, indexFindings);
		}
		// All files are written in a single call, with the schema read at this point.
		findingsIndex.setFindings(findingIndexPartition, values, findingsSchemaIndex.getFindingsSchema());
	}

	/** Allows for finding synchronization from a producer for all files contained in a scope */
	protected void synchronizeFindings(ITokenResource findingsScope, String readKey, String partition)
			throws SolmeRioException {
		// A new synchronizer is made for each call and initialized with this processor's info
		// before its fields are set and it runs.
		FindingsIndexSynchronizer findingsIndexSynchronizer = new FindingsIndexSynchronizer();
		findingsIndexSynchronizer.init(getProcessorInfo());
		findingsIndexSynchronizer.setRoot(findingsScope);
		findingsIndexSynchronizer.index = findingsIndex;
		findingsIndexSynchronizer.schemaIndex = findingsSchemaIndex;
		findingsIndexSynchronizer.readKey = readKey;
		findingsIndexSynchronizer.changes = contentDelta;
		findingsIndexSynchronizer.findingIndexPartition = partition;
		findingsIndexSynchronizer.process();
	}
}
