package com.melnevo.service.testgap.trend;

import java.util.List;
import java.util.Set;

import com.melnevo.index.testgap.MethodLocation;

/** The adjuster of trends of uniform paths (not of architecture components): all files count. */
public class NoOpArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	/** {@inheritDoc} */
	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) {
		return touchedFiles;
	}

	/** {@inheritDoc} */
	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		return methods;
	}

	/** {@inheritDoc} */
	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		// no file leaves a uniform path
	}
}
