package org.solmerio.engine.commons.findings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/** A group of findings of the same kind (e.g. of one check) in a {@link FindingCategory}. */
public class FindingGroup {

	/** The category. */
	private final FindingCategory category;

	/** The name. */
	private final String name;

	/** The findings. */
	private final List<Finding> findings = new ArrayList<>();

	/** Constructor; use {@link FindingCategory#getOrCreateFindingGroup(String)}. */
	/* package */ FindingGroup(FindingCategory category, String name) {
		this.category = category;
		this.name = name;
	}

	/** Returns the category. */
	public FindingCategory getCategory() {
		return category;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Creates a finding in this group. */
	public synchronized Finding createFinding(String message, ElementLocation location) {
		Finding finding = new Finding(this, message, location);
		findings.add(finding);
		return finding;
	}

	/** Returns the findings. */
	public synchronized List<Finding> getFindings() {
		return Collections.unmodifiableList(new ArrayList<>(findings));
	}
}
