package com.melnevo.service.metrics.treemap.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.NoOpLogger;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;

/** Builds the findings treemap as the findings treemap service does. */
public class FindingsTreeMapBuilderTest {

	/** While a project is first analysed, its metric directory is still empty: the treemap is the bare root. */
	@Test
	public void testEmptyMetricDirectory() throws Exception {
		TreeMapNode root = new FindingsTreeMapBuilder(List.of(), TreeMapServiceBase.DEFAULT_INCLUDE_PATTERN,
				new MetricDirectoryIndex(new InMemoryStore()), -1, Color.BLUE, new NoOpLogger()).buildTreeMap("");
		assertEquals("", root.getText());
		assertTrue(root.getChildren().isEmpty());
	}
}
