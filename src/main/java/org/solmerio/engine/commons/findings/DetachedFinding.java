package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A finding that is independent of the analysed elements and of its report,
 * so it can be stored: group and category by name, message, location,
 * properties, assessment, statement path and secondary locations.
 */
public class DetachedFinding implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the group. */
	private final String groupName;

	/** Name of the category. */
	private final String categoryName;

	/** The message. */
	private String message;

	/** The location. */
	private ElementLocation location;

	/** The properties. */
	private final HashMap<String, Object> properties = new HashMap<>();

	/** The assessment, <code>null</code> if none. */
	private ETrafficLightColor assessment;

	/** The statement path. */
	private ArrayList<StatementPathElement> statementPath = new ArrayList<>();

	/** The secondary locations. */
	private final ArrayList<ElementLocation> secondaryLocations = new ArrayList<>();

	/** Constructor. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
	}

	/** Copy constructor. */
	public DetachedFinding(DetachedFinding other) {
		this(other.groupName, other.categoryName, other.message, other.location);
		properties.putAll(other.properties);
		assessment = other.assessment;
		statementPath = new ArrayList<>(other.statementPath);
		secondaryLocations.addAll(other.secondaryLocations);
	}

	/** Constructor with an assessment. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location,
			ETrafficLightColor assessment) {
		this(groupName, categoryName, message, location);
		this.assessment = assessment;
	}

	/** Returns the name of the group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the name of the category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the id of the finding's type: category and group name. */
	public String getTypeId() {
		return categoryName + "/" + groupName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Sets the message. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the location as text. */
	public String getLocationString() {
		return location.toLocationString();
	}

	/** Returns the (modifiable) properties. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Sets a property. */
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/** Returns the assessment or <code>null</code>. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Sets the assessment. */
	public void setAssessment(ETrafficLightColor assessment) {
		this.assessment = assessment;
	}

	/** Returns the statement path. */
	public List<StatementPathElement> getStatementPath() {
		return statementPath;
	}

	/** Sets the statement path. */
	public void setStatementPath(List<StatementPathElement> statementPath) {
		this.statementPath = new ArrayList<>(statementPath);
	}

	/** Returns the secondary locations. */
	public List<ElementLocation> getSecondaryLocations() {
		return secondaryLocations;
	}

	/** Adds a secondary location. */
	public void addSecondaryLocation(ElementLocation secondaryLocation) {
		secondaryLocations.add(secondaryLocation);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getTypeId() + " at " + getLocationString() + ": " + message;
	}
}
