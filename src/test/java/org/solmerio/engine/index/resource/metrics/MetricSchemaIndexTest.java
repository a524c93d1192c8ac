package org.solmerio.engine.index.resource.metrics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the order of the metrics that {@link MetricSchemaIndex} gives. */
public class MetricSchemaIndexTest {

	/**
	 * The hidden metrics follow the public ones, with their sources in the same order, so that a public metric
	 * has the same position in the full and in the public schema (the metric directory stores the full order,
	 * its readers use the public one).
	 */
	@Test
	public void testPublicMetricsComeFirst() throws Exception {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		List<IMetricSource> sources = new ArrayList<>();
		for (String id : Arrays.asList("hidden-a", "b", "hidden-c", "d")) {
			EnumSet<EMetricProperty> properties = EnumSet.noneOf(EMetricProperty.class);
			if (id.startsWith("hidden")) {
				properties.add(EMetricProperty.HIDDEN);
			}
			schema.addEntry(new MetricDirectorySchemaEntry(id, id, null, EMetricValueType.NUMERIC, properties));
			sources.add(new IndexMetricSource(id));
		}
		MetricSchemaIndex index = new MetricSchemaIndex(new InMemoryStore());
		index.setSchema(schema);
		index.setMetricSources(sources);

		assertEquals(Arrays.asList("b", "d", "hidden-a", "hidden-c"), names(index.getSchema(false)));
		assertEquals(Arrays.asList("b", "d"), names(index.getPublicSchema()));
		List<String> partitions = new ArrayList<>();
		for (IMetricSource source : index.getMetricSources()) {
			partitions.add(((IndexMetricSource) source).getMetricPartition());
		}
		assertEquals(Arrays.asList("b", "d", "hidden-a", "hidden-c"), partitions);
	}

	/** Returns the names of the metrics of the schema. */
	private static List<String> names(MetricDirectorySchema schema) {
		List<String> names = new ArrayList<>();
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			names.add(entry.getName());
		}
		return names;
	}
}
