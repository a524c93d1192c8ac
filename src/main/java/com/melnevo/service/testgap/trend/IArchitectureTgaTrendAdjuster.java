package com.melnevo.service.testgap.trend;

import java.util.List;
import java.util.Set;

import com.melnevo.index.testgap.MethodLocation;

/** Restricts the test gap trend of an architecture component to the files mapped to it. */
public interface IArchitectureTgaTrendAdjuster {

	/** Returns the touched files to recalculate, plus the files newly mapped to the component. */
	List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles);

	/** Returns the newly covered methods that lie in files mapped to the component. */
	Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods);

	/** Drops the files that are no longer mapped to the component from the trend. */
	void invalidateFilesRemovedFromTheArchitecture();
}
