/*
 * Checks that a LocationAdjuster matches lines of an old text to a new one, maps line numbers and
 * text regions onto it with the new path, and returns null for content the new text lacks.
 */
package org.solmerio.engine.commons.findings.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Locations in an uploaded text version are moved to the indexed version; removed lines are dropped. */
public class LocationAdjusterTest {

	/** Inserted, removed and re-indented lines. */
	@Test
	public void adjustLinesAndRegions() {
		String original = "a\nb\nc\nd\n";
		String adjusted = "x\na\n  b\nd\n";
		LocationAdjuster adjuster = new LocationAdjuster(original, adjusted, "new/path");

		assertEquals(2, adjuster.adjustLine(1, new NoOpLogger()).getStart());
		assertEquals(3, adjuster.adjustLine(2, new NoOpLogger()).getStart());
		assertNull(adjuster.adjustLine(3, new NoOpLogger()));

		TextRegionLocation region = (TextRegionLocation) adjuster
				.adjustLocation(new TextRegionLocation("old", "old/path", 2, 6, 2, 4));
		assertEquals("new/path", region.getUniformPath());
		assertEquals(3, region.getRawStartLine());
		assertEquals(4, region.getRawEndLine());
		assertEquals(4, region.getRawStartOffset());
		assertEquals(8, region.getRawEndOffset());
		assertNull(adjuster.adjustLocation(new TextRegionLocation("old", "old/path", 4, 4, 3, 3)));
	}
}
