package com.melnevo.service.audit.latex;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Reads the data of one project that the audit exports show: the metric values of the project's
 * root, counts of findings, task ages and clone figures, all at one state of its history. The
 * project is labelled by an alias (e.g. the application or test project of an audit).
 */
public class ProjectDataAccessor {

	/** Group of the findings of custom exception definitions. */
	private static final String CUSTOM_EXCEPTION_GROUP = "Custom Exception Definition.";

	/** Start of the group names of findings of thrown generic (high level) exceptions. */
	private static final String HIGH_LEVEL_THROW_GROUP_PREFIX = "Throw of generic exception";

	/** Start of the group names of findings of caught generic (high level) exceptions. */
	private static final String HIGH_LEVEL_CATCH_GROUP_PREFIX = "Catch of generic exception";

	/** Start of the group names of findings of empty blocks. */
	private static final String EMPTY_BLOCK_GROUP_PREFIX = "Empty block";

	/** Part of the messages of the empty block findings on catch blocks (e.g. "Empty `catch` block"). */
	private static final String CATCH_BLOCK_MESSAGE_PART = "`catch`";

	/** Part of the group names of findings on missing or incomplete copyright headers. */
	private static final String COPYRIGHT_GROUP_PART = "copyright";

	/** Group of the findings of task tags (TODO, FIXME, HACK) in comments. */
	private static final String TASK_TAGS_GROUP = "Task Tags";

	/** Milliseconds of an average month. */
	private static final double MILLIS_PER_MONTH = 365.25 / 12 * 24 * 60 * 60 * 1000;

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem storageSystem;

	/** The state of the history that is read. */
	private final HistoryAccessOption historyOption;

	/** The name (id) of the project. */
	private final String projectName;

	/** The label of the project in the exports (may be <code>null</code>). */
	private final String projectAlias;

	/** The metric schema of the project's code, in the order of the stored values. */
	private final MetricDirectorySchema metricSchema;

	/** The metric values of the project's root (<code>null</code> if nothing was analysed). */
	private final MetricDirectoryEntry rootMetrics;

	/** Constructor. Reads the metric schema and the metric values of the project's root. */
	public ProjectDataAccessor(SchemaAwareStorageSystem storageSystem, HistoryAccessOption historyOption,
			String projectName, String projectAlias) throws StorageException {
		this.storageSystem = storageSystem;
		this.historyOption = historyOption;
		this.projectName = projectName;
		this.projectAlias = projectAlias;
		// the public schema: the metric directory holds the values of the public metrics, in its order
		metricSchema = storageSystem.openIndex("metric-schema", MetricSchemaIndex.class, historyOption)
				.getPublicSchema();
		rootMetrics = ResourceServiceBase.openMetricDirectoryIndex("", storageSystem, historyOption).getValue("");
	}

	/** Returns the label of the project, or its name if it has none. */
	public String getProjectAlias() {
		if (projectAlias == null) {
			return projectName;
		}
		return projectAlias;
	}

	/** Returns the analysis profile of the project. */
	public AnalysisProfile getAnalysisProfile() throws StorageException {
		return storageSystem.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class)
				.getEmbeddedProfile();
	}

	/** Returns whether the metric schema has the metric of the given name (or id). */
	public boolean metricSchemaHasValue(String metricName) {
		return metricSchema.getValuePosition(metricName) >= 0;
	}

	/**
	 * Returns the value of the metric of the given name (or id) for the whole project, or
	 * <code>null</code> if there is none.
	 */
	public Object getMetricValue(String metricName) {
		if (rootMetrics == null || !metricSchemaHasValue(metricName)) {
			return null;
		}
		return rootMetrics.getValueOrDefault(metricSchema.getValuePosition(metricName), null);
	}

	/** Returns the number of custom exceptions defined in the code. */
	public int getNumberOfCustomExceptions() throws StorageException {
		return selectFindings(CUSTOM_EXCEPTION_GROUP, false).size();
	}

	/** Returns the number of files that throw generic (high level) exceptions. */
	public int getNumberOfFilesWithHighLevelThrows() throws StorageException {
		return countFiles(selectFindings(HIGH_LEVEL_THROW_GROUP_PREFIX, false));
	}

	/** Returns the number of files that catch generic (high level) exceptions. */
	public int getNumberOfFilesWithHighLevelCatch() throws StorageException {
		return countFiles(selectFindings(HIGH_LEVEL_CATCH_GROUP_PREFIX, false));
	}

	/** Returns the number of empty catch blocks. */
	public int getNumberOfEmptyCatchBlocks() throws StorageException {
		return (int) selectFindings(EMPTY_BLOCK_GROUP_PREFIX, false).stream()
				.filter(finding -> finding.getMessage().contains(CATCH_BLOCK_MESSAGE_PART)).count();
	}

	/** Returns the number of findings on missing or incomplete copyright headers. */
	public int getNumberOfCopyrightCompletenessFindings() throws StorageException {
		return selectFindings(COPYRIGHT_GROUP_PART, true).size();
	}

	/**
	 * Returns the findings whose group starts with the given text (ignoring case), or contains it if
	 * anywhere is set.
	 */
	private List<IndexFinding> selectFindings(String groupText, boolean anywhere) throws StorageException {
		List<IndexFinding> result = new ArrayList<>();
		String text = groupText.toLowerCase();
		for (Pair<String, ArrayList<IndexFinding>> entry : storageSystem
				.openIndex(FindingsIndex.INDEX_NAME, FindingsIndex.class, historyOption).getAllFindings()) {
			for (IndexFinding finding : entry.getSecond()) {
				String group = finding.getGroupName().toLowerCase();
				if (anywhere ? group.contains(text) : group.startsWith(text)) {
					result.add(finding);
				}
			}
		}
		return result;
	}

	/** Returns the number of files the findings lie in. */
	private static int countFiles(List<IndexFinding> findings) {
		Set<String> files = new HashSet<>();
		for (IndexFinding finding : findings) {
			files.add(finding.getLocation().getUniformPath());
		}
		return files.size();
	}

	/** Returns the median age in months of the open task tags, or <code>null</code> if there are none. */
	public Double getTaskAgeMedianByMonths() throws StorageException {
		List<Double> ages = getTaskAgesInMonths();
		if (ages.isEmpty()) {
			return null;
		}
		int middle = ages.size() / 2;
		if (ages.size() % 2 == 0) {
			return (ages.get(middle - 1) + ages.get(middle)) / 2;
		}
		return ages.get(middle);
	}

	/** Returns the mean age in months of the open task tags, or <code>null</code> if there are none. */
	public Double getMeanTaskAgeByMonths() throws StorageException {
		List<Double> ages = getTaskAgesInMonths();
		if (ages.isEmpty()) {
			return null;
		}
		return ages.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
	}

	/** Returns the ages in months of the open task tags since the commits that added them, sorted. */
	private List<Double> getTaskAgesInMonths() throws StorageException {
		long now = System.currentTimeMillis();
		List<Double> ages = new ArrayList<>();
		for (Pair<String, TrackedFinding> entry : storageSystem
				.openProjectIndex(TrackedFindingsByIdIndex.class, historyOption).getAllEntries()) {
			TrackedFinding finding = entry.getSecond();
			if (finding.isAlive() && TASK_TAGS_GROUP.equals(finding.getGroupName())) {
				ages.add((now - finding.getBirthCommit().getTimestamp()) / MILLIS_PER_MONTH);
			}
		}
		Collections.sort(ages);
		return ages;
	}

	/** Returns the number of clones (each instance counts). */
	public int getNumberOfClones() throws StorageException {
		return findClones().size();
	}

	/** Returns the length in lines of the longest clone (0 if there is none). */
	public int getLongestCloneMetric() throws StorageException {
		int longest = 0;
		for (List<CloneChunk> clone : findClones()) {
			longest = Math.max(longest,
					clone.get(clone.size() - 1).getEndLine() - clone.get(0).getStartLine() + 1);
		}
		return longest;
	}

	/** Returns the largest number of places at which one piece of code stands (0 if none is cloned). */
	public int getMostFrequentCloneMetric() throws StorageException {
		int mostFrequent = 0;
		for (List<CloneChunk> chunks : groupChunksByHash().values()) {
			if (chunks.size() > 1) {
				mostFrequent = Math.max(mostFrequent, chunks.size());
			}
		}
		return mostFrequent;
	}

	/**
	 * Returns the clones: the runs of consecutive chunks of a file whose code stands at another place
	 * too, each run in the order of the file.
	 */
	private List<List<CloneChunk>> findClones() throws StorageException {
		Map<String, List<CloneChunk>> clonedChunksByFile = new HashMap<>();
		for (List<CloneChunk> chunks : groupChunksByHash().values()) {
			if (chunks.size() > 1) {
				for (CloneChunk chunk : chunks) {
					clonedChunksByFile.computeIfAbsent(chunk.getOriginId(), file -> new ArrayList<>()).add(chunk);
				}
			}
		}
		List<List<CloneChunk>> clones = new ArrayList<>();
		for (List<CloneChunk> chunks : clonedChunksByFile.values()) {
			chunks.sort(Comparator.comparingInt(CloneChunk::getFirstUnitIndex));
			List<CloneChunk> clone = null;
			for (CloneChunk chunk : chunks) {
				if (clone == null
						|| chunk.getFirstUnitIndex() > clone.get(clone.size() - 1).getFirstUnitIndex() + 1) {
					clone = new ArrayList<>();
					clones.add(clone);
				}
				clone.add(chunk);
			}
		}
		return clones;
	}

	/** Returns the clone chunks of all files by their hash. */
	private Map<MD5Digest, List<CloneChunk>> groupChunksByHash() throws StorageException {
		List<String> files = storageSystem.openProjectIndex(TokenElementIndex.class, "content", historyOption)
				.getAllKeys();
		Map<MD5Digest, List<CloneChunk>> chunksByHash = new HashMap<>();
		for (CloneChunkList chunks : storageSystem.openProjectIndex(CloneChunkByPathIndex.class, historyOption)
				.getChunksForElements(files)) {
			for (CloneChunk chunk : chunks) {
				chunksByHash.computeIfAbsent(chunk.getChunkHash(), hash -> new ArrayList<>()).add(chunk);
			}
		}
		return chunksByHash;
	}
}
