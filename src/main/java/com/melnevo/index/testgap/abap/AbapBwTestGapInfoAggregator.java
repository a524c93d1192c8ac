package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.TestGapInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Aggregates the methods of each SAP BW object (a file below "BW Objects", generated from BW transformations, DTPs
 * and queries) into one test gap entity: the object counts as created with its first method, as changed with its
 * latest method change and as tested only up to its least recently tested method.
 */
public class AbapBwTestGapInfoAggregator {

	/** The instance. */
	public static final AbapBwTestGapInfoAggregator INSTANCE = new AbapBwTestGapInfoAggregator();

	/** The path prefix of the BW objects. */
	private static final String BW_OBJECTS_PREFIX = "BW Objects/";

	/** Returns the infos with one info per BW object; the infos of other methods stay as they are. */
	public List<TestGapInfo> aggregateAbapBwEntities(List<TestGapInfo> testGapInfos) {
		List<TestGapInfo> result = new ArrayList<>();
		Map<String, TestGapInfo> bwObjects = new LinkedHashMap<>();
		for (TestGapInfo info : testGapInfos) {
			if (info.getUniformPath().startsWith(BW_OBJECTS_PREFIX)) {
				bwObjects.merge(info.getUniformPath(), info, AbapBwTestGapInfoAggregator::merge);
			} else {
				result.add(info);
			}
		}
		result.addAll(bwObjects.values());
		return result;
	}

	/** Merges the infos of two methods of a BW object. */
	private static TestGapInfo merge(TestGapInfo first, TestGapInfo second) {
		OffsetBasedRegion firstRegion = first.getAssociatedRegion();
		OffsetBasedRegion secondRegion = second.getAssociatedRegion();
		OffsetBasedRegion region = new OffsetBasedRegion(Math.min(firstRegion.getStart(), secondRegion.getStart()),
				Math.max(firstRegion.getEnd(), secondRegion.getEnd()));
		MethodInfo methodInfo = MethodInfo.createMethodInfoForAbapBwObjects(
				Math.min(first.getMethodInfo().getCreationTimestamp(), second.getMethodInfo().getCreationTimestamp()),
				Math.max(first.getMethodInfo().getLastChangedTimestamp(),
						second.getMethodInfo().getLastChangedTimestamp()));
		return new TestGapInfo(first.getUniformPath(), region,
				Math.min(first.getLastTestedTimestamp(), second.getLastTestedTimestamp()),
				new AssociatedMethodInfo(first.getUniformPath(), region, methodInfo));
	}
}
