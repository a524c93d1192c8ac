package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** Index of the {@link ChangeRegions} of each file, keyed by uniform path. */
@AIndex(name = "code-change", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CodeChangeIndex extends SerializationBasedValueIndexBase<ChangeRegions> implements IProjectIndex {

	/** Constructor. */
	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns those of the given findings that lie in code changed at or after the given baseline timestamp (a change
	 * of the commit at that timestamp counts): findings on a text region with offsets must overlap a changed region,
	 * other findings need a change anywhere in their file.
	 */
	public List<TrackedFinding> reduceToFindingsInChangedCode(List<TrackedFinding> findings, long baselineTimestamp,
			ILogger logger) throws StorageException {
		List<String> paths = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			String path = finding.getLocation().getUniformPath();
			if (!paths.contains(path)) {
				paths.add(path);
			}
		}
		List<ChangeRegions> changes = getValues(paths);
		Map<String, ChangeRegions> changesByPath = new HashMap<>();
		for (int i = 0; i < paths.size(); i++) {
			if (changes.get(i) != null) {
				changesByPath.put(paths.get(i), changes.get(i));
			}
		}

		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			ElementLocation location = finding.getLocation();
			ChangeRegions regions = changesByPath.get(location.getUniformPath());
			if (regions == null) {
				logger.debug("No code change information for " + location.getUniformPath());
				continue;
			}
			if (isInChangedCode(location, regions, baselineTimestamp)) {
				result.add(finding);
			}
		}
		return result;
	}

	/** Returns whether the given location lies in a region changed at or after the baseline. */
	private static boolean isInChangedCode(ElementLocation location, ChangeRegions regions, long baselineTimestamp) {
		for (ChangeRegion region : regions.getRegions()) {
			if (region.getLastChangeTimestamp() < baselineTimestamp) {
				continue;
			}
			if (!(location instanceof TextRegionLocation)
					|| ((TextRegionLocation) location).getRawStartOffset() < 0) {
				return true;
			}
			TextRegionLocation textRegion = (TextRegionLocation) location;
			if (textRegion.getRawStartOffset() <= region.getEnd() && textRegion.getRawEndOffset() >= region.getStart()) {
				return true;
			}
		}
		return false;
	}
}
