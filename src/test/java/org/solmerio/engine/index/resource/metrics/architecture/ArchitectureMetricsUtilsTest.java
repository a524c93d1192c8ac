package org.solmerio.engine.index.resource.metrics.architecture;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.NoOpLogger;

import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;

/** Tests the files that the components of an architecture are mapped to. */
public class ArchitectureMetricsUtilsTest {

	/** The files of a component do not include those of a sibling whose name starts with the component's name. */
	@Test
	public void testSiblingWithLongerNameIsNotBelowComponent() throws Exception {
		MetricsToArchitectureMetricsMappingIndex index = new MetricsToArchitectureMetricsMappingIndex(
				new InMemoryStore());
		String architecture = "-architectures-/arch/a.architecture/";
		index.setMappedPaths(
				MetricsToArchitectureMetricsMappingIndex.createMappings(architecture + "core", Arrays.asList("src/A.java")));
		index.setMappedPaths(MetricsToArchitectureMetricsMappingIndex.createMappings(architecture + "core2",
				Arrays.asList("src/B.java")));

		assertEquals(Set.of("src/A.java"), ArchitectureMetricsUtils
				.getRecursivePathMappings(index, architecture + "core", new NoOpLogger()).keySet());
		assertEquals(Set.of("src/A.java", "src/B.java"), ArchitectureMetricsUtils
				.getRecursivePathMappings(index, "-architectures-/arch/a.architecture", new NoOpLogger()).keySet());
	}
}
