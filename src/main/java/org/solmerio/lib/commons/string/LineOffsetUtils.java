package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Converts offset regions to line regions. */
public class LineOffsetUtils {

	/** Returns the lines the offset region spans. */
	public static LineBasedRegion convertToLineRegion(OffsetBasedRegion region, LineOffsetConverter converter) {
		return new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd()));
	}

	/** Returns the lines each offset region of the text spans, in the same order. */
	public static List<LineBasedRegion> convertToLineRegions(Collection<OffsetBasedRegion> regions, String text) {
		LineOffsetConverter converter = new LineOffsetConverter(text);
		List<LineBasedRegion> result = new ArrayList<>(regions.size());
		for (OffsetBasedRegion region : regions) {
			result.add(convertToLineRegion(region, converter));
		}
		return result;
	}
}
