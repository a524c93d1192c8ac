package org.solmerio.engine.commons.findings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A category of findings (e.g. "Code Anomalies") in a {@link FindingReport}, holding groups. */
public class FindingCategory {

	/** The name. */
	private final String name;

	/** The groups by name. */
	private final Map<String, FindingGroup> groups = new LinkedHashMap<>();

	/** Constructor; use {@link FindingReport#getOrCreateCategory(String)}. */
	/* package */ FindingCategory(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the group of the name, created if needed. */
	public synchronized FindingGroup getOrCreateFindingGroup(String groupName) {
		return groups.computeIfAbsent(groupName, x -> new FindingGroup(this, groupName));
	}

	/** Returns the groups. */
	public synchronized Collection<FindingGroup> getGroups() {
		return new ArrayList<>(groups.values());
	}
}
