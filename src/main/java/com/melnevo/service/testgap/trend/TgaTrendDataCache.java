package com.melnevo.service.testgap.trend;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CounterSet;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testgap.assessment.AssessedTgaData;

/** The states of the methods at the current point of a test gap trend, updated commit by commit. */
public class TgaTrendDataCache {

	/** The states that turn into the covered state when their method is executed. */
	private static final Set<ETestGapState> UNTESTED_STATES = EnumSet.of(ETestGapState.UNTESTED_ADDITION,
			ETestGapState.UNTESTED_CHANGE, ETestGapState.NOT_EXECUTED);

	/** The state of each method. */
	private final Map<MethodLocation, ETestGapState> states = new HashMap<>();

	/** Adds (or replaces) the states of the methods. */
	public void addData(AssessedTgaData data) {
		for (AssessedTgaData.AssessedMethodData method : data.getMethods()) {
			states.put(method.getLocation(), method.getTestGapState());
		}
	}

	/** Removes the methods of the files. */
	public void invalidateFiles(Collection<String> uniformPaths) {
		Set<String> paths = new HashSet<>(uniformPaths);
		states.keySet().removeIf(location -> paths.contains(location.getUniformPath()));
	}

	/** Returns the files of the known methods. */
	public Set<String> getKnownUniformPaths() {
		Set<String> paths = new HashSet<>();
		for (MethodLocation location : states.keySet()) {
			paths.add(location.getUniformPath());
		}
		return paths;
	}

	/** Sets the known and untested methods of the given ones to the covered state. */
	public void methodsHaveBeenCovered(Set<MethodLocation> methods, ETestGapState coveredState) {
		for (MethodLocation method : methods) {
			if (UNTESTED_STATES.contains(states.get(method))) {
				states.put(method, coveredState);
			}
		}
	}

	/** Returns the number of methods in each state. */
	public CounterSet<ETestGapState> countStates() {
		return new CounterSet<>(states.values());
	}
}
