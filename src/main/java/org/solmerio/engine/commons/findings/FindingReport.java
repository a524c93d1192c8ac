package org.solmerio.engine.commons.findings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The findings of an analysis, by category and group. */
public class FindingReport {

	/** The categories by name. */
	private final Map<String, FindingCategory> categories = new LinkedHashMap<>();

	/** Returns the category of the name, created if needed. */
	public synchronized FindingCategory getOrCreateCategory(String name) {
		return categories.computeIfAbsent(name, FindingCategory::new);
	}

	/** Returns the categories. */
	public synchronized Collection<FindingCategory> getCategories() {
		return new ArrayList<>(categories.values());
	}
}
