package org.solmerio.engine.index.configuration.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tests the evaluation of a {@link MetricThresholdConfiguration} with its base configurations. */
public class MetricThresholdConfigurationTest {

	/**
	 * The evaluated configuration marks the base's thresholds as inherited from the base that declares them, while
	 * the loaded base configurations keep their own thresholds unmarked, with or without a base of their own.
	 */
	@Test
	public void testEvaluationLeavesBaseConfigurationsUnchanged() throws Exception {
		MetricThresholdConfiguration root = createConfiguration("Root", null, "LOC");
		MetricThresholdConfiguration base = createConfiguration("Base", "Root", "Nesting");
		base.setBaseConfiguration(root);
		MetricThresholdConfiguration derived = createConfiguration("Derived", "Base", "Clone Coverage");
		derived.setBaseConfiguration(base);

		MetricThresholdConfiguration evaluated = derived.createEvaluatedConfigurationFromBaseConfigurations();
		assertEquals("Root", evaluated.findThreshold("Size", "LOC").get().getSpecifiedInBaseConfiguration());
		assertEquals("Base", evaluated.findThreshold("Size", "Nesting").get().getSpecifiedInBaseConfiguration());
		assertFalse(evaluated.findThreshold("Size", "Clone Coverage").get().isInherited());
		assertFalse(root.findThreshold("Size", "LOC").get().isInherited());
		assertFalse(base.findThreshold("Size", "Nesting").get().isInherited());

		assertTrue(base.createEvaluatedConfigurationFromBaseConfigurations().findThreshold("Size", "LOC").get()
				.isInherited());
		assertFalse(base.createEvaluatedConfigurationFromBaseConfigurations().findThreshold("Size", "Nesting").get()
				.isInherited());
	}

	/** Creates a configuration with one threshold in the group "Size". */
	private static MetricThresholdConfiguration createConfiguration(String name, String baseName, String metric) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(name, baseName);
		MetricThresholdGroup group = new MetricThresholdGroup("Size");
		MetricThreshold threshold = new MetricThreshold(metric);
		threshold.setThresholdYellow(10.0);
		group.getMetricThresholdList().add(threshold);
		configuration.getMetricThresholdGroups().add(group);
		return configuration;
	}
}
