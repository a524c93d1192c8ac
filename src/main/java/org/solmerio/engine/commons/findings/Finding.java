package org.solmerio.engine.commons.findings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A finding created by an analysis: it belongs to a {@link FindingGroup} and
 * is attached to the analysed element. Besides the data of a
 * {@link DetachedFinding} it has typed values; those of the
 * {@link EFindingKeys} set the assessment and the statement path.
 */
public class Finding extends DetachedFinding {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The group of the finding. */
	private final transient FindingGroup group;

	/** The other values by key. */
	private final transient Map<String, Object> values = new HashMap<>();

	/** Constructor; use {@link FindingGroup#createFinding(String, ElementLocation)}. */
	/* package */ Finding(FindingGroup group, String message, ElementLocation location) {
		super(group.getName(), group.getCategory().getName(), message, location);
		this.group = group;
	}

	/** Returns the group. */
	public FindingGroup getGroup() {
		return group;
	}

	/** Returns the value of the key or <code>null</code>. */
	public Object getValue(String key) {
		if (EFindingKeys.ASSESSMENT.toString().equals(key)) {
			return getAssessment();
		}
		if (EFindingKeys.STATEMENT_PATHS.toString().equals(key)) {
			return getStatementPath();
		}
		return values.get(key);
	}

	/** Sets the value of the key. */
	@SuppressWarnings("unchecked")
	public void setValue(String key, Object value) {
		if (EFindingKeys.ASSESSMENT.toString().equals(key) && value instanceof ETrafficLightColor) {
			setAssessment((ETrafficLightColor) value);
		} else if (EFindingKeys.STATEMENT_PATHS.toString().equals(key) && value instanceof List) {
			setStatementPath((List<StatementPathElement>) value);
		} else {
			values.put(key, value);
		}
	}
}
