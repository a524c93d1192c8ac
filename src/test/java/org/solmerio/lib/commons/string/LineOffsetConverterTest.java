package org.solmerio.lib.commons.string;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Tests the conversion between offsets and lines that findings locations rest on. */
public class LineOffsetConverterTest {

	/** Text with all kinds of line breaks: "ab\r\ncd\ne\rf". */
	private static final String TEXT = "ab\r\ncd\ne\rf";

	/** Offsets map to 1-based lines; a line break belongs to the line it ends. */
	@Test
	public void testOffsetToLine() {
		LineOffsetConverter converter = new LineOffsetConverter(TEXT);
		assertEquals(4, converter.getLineCount());
		assertEquals(1, converter.getLine(0));
		assertEquals(1, converter.getLine(3));
		assertEquals(2, converter.getLine(4));
		assertEquals(3, converter.getLine(7));
		assertEquals(4, converter.getLine(9));
		assertEquals(4, converter.getLine(100));
	}

	/** Lines map to the offsets of their first characters; only existing lines are valid. */
	@Test
	public void testLineToOffset() {
		LineOffsetConverter converter = new LineOffsetConverter(TEXT);
		assertEquals(0, converter.getOffset(1));
		assertEquals(4, converter.getOffset(2));
		assertEquals(9, converter.getOffset(4));
		assertTrue(converter.isValidLine(4));
		assertFalse(converter.isValidLine(0));
		assertFalse(converter.isValidLine(5));
		assertEquals(2, new LineOffsetConverter("a\n").getLineCount());
	}

	/** Offset regions become the lines they span. */
	@Test
	public void testConvertToLineRegion() {
		LineBasedRegion region = LineOffsetUtils.convertToLineRegion(new OffsetBasedRegion(1, 7),
				new LineOffsetConverter(TEXT));
		assertEquals(1, region.getStart());
		assertEquals(3, region.getEnd());
	}
}
