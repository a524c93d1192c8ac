package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Template of a quality indicator: its name and the names of its analysis groups. */
public class QualityIndicatorTemplate {

	/** The name of the quality indicator. */
	private final String name;

	/** The names of the analysis groups, in order of addition. */
	private final List<String> groupNames = new ArrayList<>();

	/** Constructor. */
	public QualityIndicatorTemplate(String name, AnalysisGroupDescriptor... groups) {
		this.name = name;
		for (AnalysisGroupDescriptor group : groups) {
			addGroup(group);
		}
	}

	/** Returns the name of the quality indicator. */
	public String getName() {
		return name;
	}

	/** Adds an analysis group, unless a group of that name is already added. */
	public void addGroup(AnalysisGroupDescriptor group) {
		if (!groupNames.contains(group.getName())) {
			groupNames.add(group.getName());
		}
	}

	/** Returns the names of the analysis groups. */
	public UnmodifiableList<String> getGroupNames() {
		return CollectionUtils.asUnmodifiable(groupNames);
	}
}
