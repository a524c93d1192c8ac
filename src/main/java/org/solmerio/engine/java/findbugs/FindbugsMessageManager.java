package org.solmerio.engine.java.findbugs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the short descriptions of the FindBugs bug patterns, as the reports read so far give them
 * (their BugPattern elements).
 */
public class FindbugsMessageManager {

	/** The instance. */
	private static final FindbugsMessageManager INSTANCE = new FindbugsMessageManager();

	/** The short descriptions by bug pattern type. */
	private final Map<String, String> shortDescriptions = new ConcurrentHashMap<>();

	/** Returns the instance. */
	public static FindbugsMessageManager getInstance() {
		return INSTANCE;
	}

	/** Records the short description of a bug pattern. */
	public void addShortDescription(String type, String description) {
		shortDescriptions.put(type, description);
	}

	/** Returns the short description of the bug pattern, or its type if none is known. */
	public String getShortDescription(String type) {
		return shortDescriptions.getOrDefault(type, type);
	}
}
