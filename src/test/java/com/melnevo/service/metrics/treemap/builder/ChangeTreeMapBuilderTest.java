package com.melnevo.service.metrics.treemap.builder;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

import com.melnevo.service.metrics.treemap.TreeMapNode;

/**
 * Builds the change treemap from the metric directories of two commits, as the change treemap service
 * does, and lays it out.
 */
public class ChangeTreeMapBuilderTest {

	/** The schema: lines of code only. */
	private final MetricDirectorySchema schema = new MetricDirectorySchema();

	/** Sets up the schema. */
	@Before
	public void setUp() {
		schema.addEntry(new MetricDirectorySchemaEntry("loc", "Lines of Code", null, EMetricValueType.NUMERIC,
				EnumSet.noneOf(EMetricProperty.class)));
	}

	/**
	 * Files are colored by their state and number of changes, the area is the lines of code, files outside
	 * the include pattern are left out, and the layout splits the root by area.
	 */
	@Test
	public void testBuildAndLayout() throws Exception {
		MetricDirectoryIndex start = index("src", 180, "src/A.java", 100, "src/Old.java", 80);
		MetricDirectoryIndex end = index("src", 350, "src/A.java", 100, "src/B.java", 200, "src/notes.txt", 50);
		ChangeTreeMapBuilder builder = new ChangeTreeMapBuilder(Pattern.compile(".*\\.java"), null, start, end,
				schema, 0, new NoOpLogger(), Map.of("src/A.java", 4, "src/B.java", 2, "src/Old.java", 1));

		TreeMapNode root = builder.buildTreeMap("src");
		new MixedTreeMapAlgorithm().layout(root, new Rectangle2D.Double(0, 0, 380, 100));

		List<String> children = new ArrayList<>();
		for (ITreeMapNode<Void> child : root.getChildren()) {
			TreeMapNode node = (TreeMapNode) child;
			children.add(node.getText() + " " + node.getTooltip() + " " + colorName(node.getColor()) + " "
					+ Math.round(node.getLayoutRectangle().getWidth() * node.getLayoutRectangle().getHeight()));
		}
		assertEquals(List.of("src/A.java 4 changes blue 10000", "src/B.java Added, 2 changes green 20000",
				"src/Old.java Deleted, 1 changes red 8000"), children);
	}

	/** A path that exists in neither commit can not be shown. */
	@Test(expected = TreeMapBuilderException.class)
	public void testMissingPath() throws Exception {
		MetricDirectoryIndex index = index("src", 100, "src/A.java", 100);
		new ChangeTreeMapBuilder(null, null, index, index, schema, 0, new NoOpLogger(), Map.of())
				.buildTreeMap("lib");
	}

	/** Returns a metric directory index of the given paths and lines of code. */
	private MetricDirectoryIndex index(Object... pathsAndLines) throws Exception {
		MetricDirectoryIndex index = new MetricDirectoryIndex(new InMemoryStore());
		for (int i = 0; i < pathsAndLines.length; i += 2) {
			MetricDirectoryEntry entry = new MetricDirectoryEntry((String) pathsAndLines[i], schema);
			entry.setValues(new Object[] { ((Integer) pathsAndLines[i + 1]).doubleValue() });
			index.setValue(entry.getUniformPath(), entry);
		}
		return index;
	}

	/** Returns the name of the pure colors used here. */
	private static String colorName(Color color) {
		if (color.equals(Color.BLUE)) {
			return "blue";
		}
		if (color.equals(Color.GREEN)) {
			return "green";
		}
		if (color.equals(Color.RED)) {
			return "red";
		}
		return color.toString();
	}
}
