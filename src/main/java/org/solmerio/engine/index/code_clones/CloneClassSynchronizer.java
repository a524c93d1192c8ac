package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Detects the clones of the changed files and of the files sharing chunks with them (before or after
 * the change) from the chunk indexes: a run of consecutive chunks of a file whose hashes also occur at
 * other places is a clone. For each clone it stores a clone class (the clone and the places its chunks
 * occur at, keyed by the path and the first unit of the clone) in the {@link CloneClassIndex} and a
 * finding with the other instances as sibling locations, and per file the cloned and all units, which
 * the clone coverage divides.
 */
@ASolmeRioProcessor(description = "Detects the clone classes of changed files from the chunk indexes and stores them, their findings and the clone coverage.")
public class CloneClassSynchronizer extends ContentIndexInputProcessorBase {

	/** The category of the clone findings. */
	public static final String FINDING_CATEGORY = "Redundancy";

	/** The group of the clone findings. */
	public static final String FINDING_GROUP = "Clones";

	/** The metric partition of the cloned units of a file. */
	public static final String CLONED_UNITS_METRIC = "clone-units";

	/** The metric partition of the units of a file. */
	public static final String UNITS_METRIC = "clone-coverable-units";

	/** The partition of the findings index. */
	private static final String FINDING_INDEX_PARTITION = "clones";

	/** The chunk index by path. */
	private CloneChunkByPathIndex newByPathIndex;

	/** The chunk index by path before the change. */
	private CloneChunkByPathIndex oldByPathIndex;

	/** The chunk index by hash. */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-hash", attribute = "r-index", description = "The chunk index by hash.")
	public CloneChunkByHashIndex byHashIndex;

	/** The clone class index. */
	@ASolmeRioFieldParameter(parameter = "clone-classes", attribute = "rw-index", description = "The clone class index.")
	public CloneClassIndex cloneClassIndex;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to store the findings in.")
	public FindingsIndex findingsIndex;

	/** The findings schema. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the findings schema from.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to store the metrics in.")
	public MetricsIndex metricsIndex;

	/** Sets the chunk indexes by path. */
	@ASolmeRioParameter(name = "clone-chunks-by-path", minOccurrences = 1, maxOccurrences = 1, description = "The chunk indexes by path.")
	public void setCloneChunkByPathIndexes(
			@ASolmeRioAttribute(name = "r-index", description = "New/current") CloneChunkByPathIndex newByPathIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "Old") CloneChunkByPathIndex oldByPathIndex) {
		this.newByPathIndex = newByPathIndex;
		this.oldByPathIndex = oldByPathIndex;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> deleted = contentDelta.getDeletedKeysAsStrings();
		List<String> changed = contentDelta.getAddedOrChangedKeysAsStrings();
		List<String> touched = new ArrayList<>(changed);
		touched.addAll(deleted);
		Set<MD5Digest> hashes = new HashSet<>();
		oldByPathIndex.getChunksForElements(touched).forEach(chunks -> hashes.addAll(chunks.getIncludedHashes()));
		newByPathIndex.getChunksForElements(changed).forEach(chunks -> hashes.addAll(chunks.getIncludedHashes()));
		Set<String> paths = new TreeSet<>(changed);
		for (CloneChunkList chunks : byHashIndex.getChunksForHashes(new ArrayList<>(hashes))) {
			chunks.forEach(chunk -> paths.add(chunk.getOriginId()));
		}
		paths.removeAll(deleted);

		List<String> pathList = new ArrayList<>(paths);
		List<CloneChunkList> chunkLists = newByPathIndex.getChunksForElements(pathList);
		Map<MD5Digest, CloneChunkList> chunksByHash = readChunksByHash(chunkLists);
		int chunkLength = newByPathIndex.getChunkLength();
		PairList<String, CloneClassInfo> cloneClasses = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		PairList<String, Double> clonedUnits = new PairList<>();
		PairList<String, Double> units = new PairList<>();
		for (int i = 0; i < pathList.size(); i++) {
			ArrayList<IndexFinding> fileFindings = new ArrayList<>();
			BitSet cloned = new BitSet();
			for (List<CloneChunk> run : findClonedRuns(chunkLists.get(i), chunksByHash)) {
				CloneChunk first = run.get(0);
				int lastUnit = run.get(run.size() - 1).getFirstUnitIndex() + chunkLength;
				CloneClassInfo cloneClass = createCloneClass(run, chunksByHash, lastUnit - first.getFirstUnitIndex());
				cloneClasses.add(pathList.get(i) + "#" + first.getFirstUnitIndex(), cloneClass);
				fileFindings.add(createFinding(cloneClass));
				cloned.set(first.getFirstUnitIndex(), lastUnit);
			}
			findings.add(pathList.get(i), fileFindings);
			clonedUnits.add(pathList.get(i), (double) cloned.cardinality());
			units.add(pathList.get(i), chunkLists.get(i).isEmpty() ? 0 : (double) chunkLists.get(i).get(0).getElementUnits());
		}

		List<String> prefixes = new ArrayList<>();
		touched.addAll(paths);
		touched.forEach(path -> prefixes.add(path + "#"));
		cloneClassIndex.removeEntriesStartingWith(prefixes);
		cloneClassIndex.setValues(cloneClasses);
		findingsIndex.removeFindings(FINDING_INDEX_PARTITION, deleted);
		findingsIndex.setFindings(FINDING_INDEX_PARTITION, findings, findingsSchemaIndex.getFindingsSchema());
		metricsIndex.removeEntries(deleted, CLONED_UNITS_METRIC, UNITS_METRIC);
		metricsIndex.setValues(clonedUnits, CLONED_UNITS_METRIC);
		metricsIndex.setValues(units, UNITS_METRIC);
		return null;
	}

	/** Returns the chunks of each hash of the given chunks. */
	private Map<MD5Digest, CloneChunkList> readChunksByHash(List<CloneChunkList> chunkLists) throws SolmeRioException {
		Set<MD5Digest> hashSet = new HashSet<>();
		chunkLists.forEach(chunks -> hashSet.addAll(chunks.getIncludedHashes()));
		List<MD5Digest> hashes = new ArrayList<>(hashSet);
		List<CloneChunkList> chunksOfHashes = byHashIndex.getChunksForHashes(hashes);
		Map<MD5Digest, CloneChunkList> result = new LinkedHashMap<>();
		for (int i = 0; i < hashes.size(); i++) {
			result.put(hashes.get(i), chunksOfHashes.get(i));
		}
		return result;
	}

	/**
	 * Returns the runs of consecutive chunks (by their first unit) of a file whose hashes occur at another
	 * place too.
	 */
	private static List<List<CloneChunk>> findClonedRuns(List<CloneChunk> chunks,
			Map<MD5Digest, CloneChunkList> chunksByHash) {
		List<List<CloneChunk>> runs = new ArrayList<>();
		List<CloneChunk> run = null;
		for (CloneChunk chunk : chunks) {
			if (chunksByHash.get(chunk.getChunkHash()).size() < 2) {
				run = null;
				continue;
			}
			if (run == null || chunk.getFirstUnitIndex() != run.get(run.size() - 1).getFirstUnitIndex() + 1) {
				run = new ArrayList<>();
				runs.add(run);
			}
			run.add(chunk);
		}
		return runs;
	}

	/**
	 * Creates the clone class of a run: the run's instance first, then one instance per place that
	 * continues the run, i.e. per element and offset of the first unit of chunks with the run's hashes.
	 */
	private static CloneClassInfo createCloneClass(List<CloneChunk> run, Map<MD5Digest, CloneChunkList> chunksByHash,
			int units) {
		CloneClassInfo cloneClass = new CloneClassInfo(units);
		cloneClass.addInstance(createInstance(run));
		Map<String, List<CloneChunk>> otherInstances = new LinkedHashMap<>();
		for (int i = 0; i < run.size(); i++) {
			CloneChunk chunk = run.get(i);
			for (CloneChunk other : chunksByHash.get(chunk.getChunkHash())) {
				if (!other.getOriginId().equals(chunk.getOriginId())
						|| other.getFirstUnitIndex() != chunk.getFirstUnitIndex()) {
					otherInstances.computeIfAbsent(other.getOriginId() + "#" + (other.getFirstUnitIndex() - i),
							key -> new ArrayList<>()).add(other);
				}
			}
		}
		otherInstances.values().forEach(chunks -> cloneClass.addInstance(createInstance(chunks)));
		return cloneClass;
	}

	/** Creates the instance spanning the given chunks of one element (ordered by their first unit). */
	private static CloneInfo createInstance(List<CloneChunk> chunks) {
		CloneChunk first = chunks.get(0);
		CloneChunk last = chunks.get(chunks.size() - 1);
		return new CloneInfo(first.getOriginId(), first.getStartLine(), last.getEndLine() - 1, first.getStartOffset(),
				last.getEndOffset());
	}

	/** Creates the finding of a clone class at its first instance, with the others as siblings. */
	private static IndexFinding createFinding(CloneClassInfo cloneClass) {
		List<CloneInfo> instances = cloneClass.getInstances();
		IndexFinding finding = new IndexFinding(FINDING_GROUP, FINDING_CATEGORY,
				"Clone with " + instances.size() + " instances", createLocation(instances.get(0)));
		for (CloneInfo instance : instances.subList(1, instances.size())) {
			finding.addSiblingLocation(createLocation(instance));
		}
		return finding;
	}

	/** Creates the location of a clone instance. */
	private static TextRegionLocation createLocation(CloneInfo instance) {
		return new TextRegionLocation(instance.getUniformPath(), instance.getUniformPath(), instance.getStartOffset(),
				instance.getEndOffset() - 1, instance.getStartLine(), instance.getEndLine());
	}
}
