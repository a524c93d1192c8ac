package com.melnevo.service.testgap.assessment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testgap.index.UnassessedTestGapData;
import com.melnevo.service.testgap.index.UnassessedTestGapData.UnassessedMethodData;

/**
 * Aggregates the parts of each SAP BW object (below "BW Objects") into one method: the object counts as
 * changed with its latest part change and as tested only up to its least recently tested part.
 */
public class TgaAbapBwAggregator {

	/** The root of the BW objects. */
	public static final String BW_OBJECTS_ROOT = "BW Objects/";

	/** Returns the data with one method per BW object; other methods stay as they are. */
	public UnassessedTestGapData aggregateBwObjects(UnassessedTestGapData data) {
		UnassessedTestGapData result = new UnassessedTestGapData();
		Map<String, UnassessedMethodData> bwObjects = new LinkedHashMap<>();
		for (UnassessedMethodData method : data.getMethods()) {
			String uniformPath = method.getLocation().getUniformPath();
			if (!uniformPath.startsWith(BW_OBJECTS_ROOT)) {
				result.addMethod(method);
				continue;
			}
			bwObjects.merge(uniformPath, method, TgaAbapBwAggregator::merge);
		}
		bwObjects.values().forEach(result::addMethod);
		return result;
	}

	/** Merges two parts of a BW object. */
	private static UnassessedMethodData merge(UnassessedMethodData first, UnassessedMethodData second) {
		OffsetBasedRegion firstRegion = first.getLocation().getRegion();
		OffsetBasedRegion secondRegion = second.getLocation().getRegion();
		OffsetBasedRegion region = new OffsetBasedRegion(Math.min(firstRegion.getStart(), secondRegion.getStart()),
				Math.max(firstRegion.getEnd(), secondRegion.getEnd()));
		return new UnassessedMethodData(new MethodLocation(first.getLocation().getUniformPath(), region),
				first.getMethodName(), Math.min(first.getCreationTimestamp(), second.getCreationTimestamp()),
				Math.max(first.getLastChangeTimestamp(), second.getLastChangeTimestamp()),
				Math.min(first.getLastTestedTimestamp(), second.getLastTestedTimestamp()));
	}
}
