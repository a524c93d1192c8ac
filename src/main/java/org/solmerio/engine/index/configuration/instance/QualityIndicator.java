package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A quality indicator of an analysis profile with its analysis groups and options. */
@ExportToJavaScript
public class QualityIndicator extends NamedConfigurableObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The analysis groups of the indicator. */
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Constructor. */
	public QualityIndicator(String name) {
		super(name);
	}

	/** Returns the analysis groups of the indicator. */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		return CollectionUtils.asUnmodifiable(groups);
	}

	/** Adds an analysis group. */
	public void addGroup(AnalysisGroup group) {
		groups.add(group);
	}

	/** Removes the analysis group with the name of the given group. */
	public void removeGroup(AnalysisGroup group) {
		groups.removeIf(existingGroup -> existingGroup.getName().equals(group.getName()));
	}
}
