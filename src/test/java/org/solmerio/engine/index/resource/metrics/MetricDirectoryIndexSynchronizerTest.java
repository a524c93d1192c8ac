/*
 * Tests how the metric directory synchronizers roll per-file "loc" values up into a
 * MetricDirectoryIndex. Each test builds a schema with one summed metric, gives a synchronizer a
 * MetricsIndex and a KeyDelta of added and removed keys, runs process, and reads the values stored
 * per directory path. Delta keys join the partition "loc" and the file path with
 * PartitionIndexBase.KEY_SEPARATOR. When a test passes one directoryIndex to several runs, each
 * run builds on the values the earlier ones stored.
 */
package org.solmerio.engine.index.resource.metrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.metrics.ArchitectureMetricsDirectoryIndexSynchronizer;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.architecture.metrics.ArchitectureMetricsIndexSynchronizer;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;

/** Tests the directories that the metric directory synchronizers aggregate. */
public class MetricDirectoryIndexSynchronizerTest {

	/**
	 * The metrics of an architecture's components aggregate up to the root of the architecture tree, but not into
	 * the project's root, which keeps the totals of the project's own files.
	 */
	@Test
	public void testArchitectureTreeStaysApartFromRoot() throws Exception {
		// Both synchronizers below share this schema and this directory index, so the second run
		// sees what the first one stored.
		MetricSchemaIndex schemaIndex = createSchemaIndex();
		MetricDirectoryIndex directoryIndex = new MetricDirectoryIndex(new InMemoryStore());

		// The plain synchronizer stores 10.0 for "src" and for the root "".
		aggregate(new MetricDirectoryIndexSynchronizer(), schemaIndex, directoryIndex, "src/A.java", 10.0);
		// If this architecture path were also summed into the root, the root would hold 20.0. The
		// assertions expect 10.0 at the root and 10.0 at "-architectures-", so this sum stops at
		// that directory.
		aggregate(new ArchitectureMetricsDirectoryIndexSynchronizer(), schemaIndex, directoryIndex,
				"-architectures-/arch/core/src/A.java", 10.0);

		assertArrayEquals(new Object[] { 10.0 }, directoryIndex.getValue("").getValues());
		assertFalse(directoryIndex.getValue("").getChildMetricsMap().containsKey("-architectures-"));
		assertArrayEquals(new Object[] { 10.0 }, directoryIndex.getValue("-architectures-").getValues());
	}

	/**
	 * The mappings of an architecture upload alone, without a change of the files' metrics, give the component the
	 * metrics of its files.
	 */
	@Test
	public void testArchitectureUploadFillsComponents() throws Exception {
		MetricSchemaIndex schemaIndex = createSchemaIndex();
		MetricsIndex metrics = new MetricsIndex(new InMemoryStore());
		PairList<String, Double> values = new PairList<>();
		values.add("src/A.java", 10.0);
		metrics.setValues(values, "loc");
		// The mapping ties the component "core" of the architecture to the file "src/A.java",
		// whose "loc" value is 10.0.
		MetricsToArchitectureMetricsMappingIndex mappingIndex = new MetricsToArchitectureMetricsMappingIndex(
				new InMemoryStore());
		List<String> mappings = MetricsToArchitectureMetricsMappingIndex
				.createMappings("-architectures-/arch/a.architecture/core", Arrays.asList("src/A.java"));
		mappingIndex.setMappedPaths(mappings);
		ArchitectureMetricsIndexSynchronizer synchronizer = new ArchitectureMetricsIndexSynchronizer();
		synchronizer.metricSchemaIndex = schemaIndex;
		synchronizer.architectureMetricsIndex = new MetricsIndex(new InMemoryStore());
		// The metrics delta is empty, so only the mapping delta passed below gives process
		// something to work on.
		synchronizer.setMetricsIndex(metrics, KeyDelta.fromStrings(Collections.emptyList(), Collections.emptyList()));
		synchronizer.setMetricToArchitectureMetricsIndex(mappingIndex,
				KeyDelta.fromStrings(mappings, Collections.emptyList()));
		synchronizer.process();

		MetricDirectoryIndex directoryIndex = new MetricDirectoryIndex(new InMemoryStore());
		// The second part of the split mapping is the path under which architectureMetricsIndex
		// holds the component's value, as the getValue call on the next line relies on.
		String combinedPath = MetricsToArchitectureMetricsMappingIndex.splitMapping(mappings.get(0))[1];
		// The value that process copied for the component, 10.0, is then aggregated into the
		// directories above the component.
		aggregate(new ArchitectureMetricsDirectoryIndexSynchronizer(), schemaIndex, directoryIndex, combinedPath,
				(Double) synchronizer.architectureMetricsIndex.getValue("loc", combinedPath));
		assertArrayEquals(new Object[] { 10.0 },
				directoryIndex.getValue("-architectures-/arch/a.architecture/core").getValues());
	}

	/**
	 * When one delta removes the only file of a directory and adds another one to it, the directory keeps the
	 * metrics of the new file alone.
	 */
	@Test
	public void testReplacedOnlyFileOfDirectory() throws Exception {
		MetricSchemaIndex schemaIndex = createSchemaIndex();
		MetricDirectoryIndex directoryIndex = new MetricDirectoryIndex(new InMemoryStore());
		// Start state: "src" and the root both hold 10.0 from "src/B.java".
		aggregate(new MetricDirectoryIndexSynchronizer(), schemaIndex, directoryIndex, "src/B.java", 10.0);

		MetricsIndex metrics = new MetricsIndex(new InMemoryStore());
		PairList<String, Double> values = new PairList<>();
		values.add("src/A.java", 5.0);
		metrics.setValues(values, "loc");
		MetricDirectoryIndexSynchronizer synchronizer = new MetricDirectoryIndexSynchronizer();
		synchronizer.metricSchemaIndex = schemaIndex;
		synchronizer.metricDirectoryIndex = directoryIndex;
		// A single delta adds "src/A.java" (5.0) and removes "src/B.java". Summing without the
		// removal would give 15.0, and dropping "src" as empty after the removal would lose the
		// 5.0. The expected 5.0 rules out both.
		synchronizer.setMetrics(metrics,
				KeyDelta.fromStrings(Arrays.asList("loc" + PartitionIndexBase.KEY_SEPARATOR + "src/A.java"),
						Arrays.asList("loc" + PartitionIndexBase.KEY_SEPARATOR + "src/B.java")));
		synchronizer.process();

		assertArrayEquals(new Object[] { 5.0 }, directoryIndex.getValue("src").getValues());
		assertArrayEquals(new Object[] { 5.0 }, directoryIndex.getValue("").getValues());
	}

	/** Returns a metric schema with the lines of code. */
	private static MetricSchemaIndex createSchemaIndex() throws Exception {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		// With SUM, a directory holds the total of the files below it. With no properties set, and
		// so without HIDDEN, "loc" stays a public metric.
		schema.addEntry(new MetricDirectorySchemaEntry("loc", "loc", EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.noneOf(EMetricProperty.class)));
		MetricSchemaIndex schemaIndex = new MetricSchemaIndex(new InMemoryStore());
		schemaIndex.setSchema(schema);
		// The source's partition "loc" matches the partition under which the tests store their
		// values with setValues.
		schemaIndex.setMetricSources(Collections.singletonList(new IndexMetricSource("loc")));
		return schemaIndex;
	}

	/** Runs the synchronizer on the metric of one path. */
	private static void aggregate(MetricDirectoryIndexSynchronizer synchronizer, MetricSchemaIndex schemaIndex,
			MetricDirectoryIndex directoryIndex, String path, Double value) throws Exception {
		// A fresh MetricsIndex per call holds only the value of this one path.
		MetricsIndex metrics = new MetricsIndex(new InMemoryStore());
		PairList<String, Double> values = new PairList<>();
		values.add(path, value);
		metrics.setValues(values, "loc");
		synchronizer.metricSchemaIndex = schemaIndex;
		synchronizer.metricDirectoryIndex = directoryIndex;
		// The delta only adds this path and removes nothing, so earlier values in directoryIndex
		// are changed only along this path's directories.
		synchronizer.setMetrics(metrics,
				KeyDelta.fromStrings(Arrays.asList("loc" + PartitionIndexBase.KEY_SEPARATOR + path),
						Collections.emptyList()));
		synchronizer.process();
	}
}
