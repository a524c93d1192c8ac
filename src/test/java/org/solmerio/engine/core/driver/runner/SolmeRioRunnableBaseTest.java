package org.solmerio.engine.core.driver.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.lib.commons.options.AOption;

/** The start: options are set from the arguments, then the bundles are loaded and the runnable runs. */
public class SolmeRioRunnableBaseTest {

	/** Runnable recording its options and run. */
	public static class RecordingRunnable extends SolmeRioRunnableBase {

		/** The config file option. */
		private String configFile;

		/** The load option (greedy). */
		private final List<String> loaded = new ArrayList<>();

		/** The bundle ids seen by doRun. */
		private final List<String> bundleIds = new ArrayList<>();

		/** Sets the config file. */
		@AOption(shortName = 'c', longName = "config-file")
		public void setConfigFile(String configFile) {
			this.configFile = configFile;
		}

		/** Adds a file to load. */
		@AOption(shortName = 'l', longName = "load", greedy = true)
		public void addLoad(String file) {
			loaded.add(file);
		}

		/** {@inheritDoc} */
		@Override
		protected void doRun() {
			for (BundleInfo bundle : bundleConfig.getBundles()) {
				bundleIds.add(bundle.getId());
			}
		}
	}

	/** Short, long and greedy options; bundles found in their package directories and loaded. */
	@Test
	public void optionsAndBundles() {
		RecordingRunnable runnable = new RecordingRunnable();
		runnable.run(new String[] { "-l", "a.tsproject", "b.zip", "--config-file", "x.properties" });

		assertEquals("x.properties", runnable.configFile);
		assertEquals(List.of("a.tsproject", "b.zip"), runnable.loaded);
		assertTrue(runnable.bundleIds.contains("org.solmerio.engine.java"));
		File classesDirectory = org.solmerio.engine.java.BundleContext.getInstance().getBundleInfo()
				.getClassesDirectory();
		assertTrue(classesDirectory.getPath().endsWith("org" + File.separator + "solmerio" + File.separator
				+ "engine" + File.separator + "java"));
	}

	/** An unknown option is refused. */
	@Test(expected = IllegalArgumentException.class)
	public void unknownOption() {
		new RecordingRunnable().run(new String[] { "--unknown" });
	}
}
