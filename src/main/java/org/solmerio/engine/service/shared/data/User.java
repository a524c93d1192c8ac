package org.solmerio.engine.service.shared.data;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents a user and provides simple getters and setters for fields that do
 * not alter the state of the object.
 */
@ExportToJavaScript
public class User implements Serializable, ISubject {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The lower-case username of the user. */
	private final String username;
	private final String firstName;
	private final String lastName;
	private String emailAddress;
	@Nullable
	private String gravatarHash = "dummy";
	private boolean useGravatar = false;

	/**
	 * A list of additional names by which the user is known.
	 */
	private List<String> aliases = new ArrayList<>();

	/**
	 * The authenticator whose ID equals this attribute defines what
	 * authenticator is in charge of this user.
	 *
	 * This field may be null to signal that no authenticator is in charge of
	 * this user.
	 */
	@Nullable
	private String authenticator;

	/**
	 * List of IDs of groups the user is in.
	 */
	private Set<String> groupIds = new HashSet<>();

	/**
	 * Holds additional details of the user.
	 */
	@XStreamOmitField
	@Nullable
	private HashMap<String, String> additionalDetails = new HashMap<>();

	/** Constructor for the JSON reader: the fields that the JSON leaves out keep their defaults. */
	private User() {
		this.username = null;
		this.firstName = null;
		this.lastName = null;
	}

	/** Constructor. */
	public User(String username, String firstName, String lastName, String emailAddress, String authenticator) {
		// A null username fails here, before the lower-casing.
		CCSMAssert.isNotNull(username, "Username must not be null");
		// Stored in lower case using the default locale. "JDoe" and "jdoe" become the same user
		// and subject id.
		this.username = username.toLowerCase();
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	/** Sets the email address of the user */
	public void setEmailAdress(String emailAdress) {
		this.emailAddress = emailAdress;
	}

	public String getAuthenticator() {
		return authenticator;
	}

	/** Allows to change the authenticator of this user */
	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		// Null names are printed as "null". For example, first "A" and last null gives "A null".
		return getFirstName() + " " + getLastName();
	}

	public List<String> getAliases() {
		// Returns the live list, so changes to it change this user.
		return aliases;
	}

	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	/**
	 * Returns the Gravatar hash that is associated with the user.
	 */
	public String getGravatarHash() {
		return gravatarHash;
	}

	/**
	 * Changes the Gravatar hash associated with the user.
	 */
	public void setGravatarHash(String gravatarHash) {
		this.gravatarHash = gravatarHash;
	}

	/**
	 * Returns whether the user uses Gravatar to display his profile.
	 */
	public boolean usesGravatar() {
		return useGravatar;
	}

	/**
	 * Sets whether this user should use Gravatar to display his profile.
	 */
	public void setUsesGravatar(boolean useGravatar) {
		this.useGravatar = useGravatar;
	}

	/**
	 * Adds the given group to the user
	 */
	public void addGroup(UserGroup group) {
		// Groups are recorded by name only. The group's own user set is not updated and must be
		// kept in step separately.
		groupIds.add(group.getName());
	}

	/**
	 * Removes the given group from the user
	 */
	public void removeGroup(UserGroup group) {
		groupIds.remove(group.getName());
	}

	/**
	 * Returns the IDs of the groups the user is in
	 */
	public Set<String> getGroupIds() {
		// Returns the live set, so changes to it change this user.
		return groupIds;
	}

	/**
	 * Changes the IDs of the groups the user is in
	 */
	public void setGroupIds(Set<String> groupIds) {
		this.groupIds = groupIds;
	}

	@Override
	public String toString() {
		// Format: "username (first last)", for example "jdoe (J Doe)".
		return username + " (" + firstName + " " + lastName + ")";
	}

	/**
	 * Returns a string suitable of showing the user in the web client
	 */
	public String toWebUIString() {
		// Format: "first last [username]", for example "J Doe [jdoe]".
		return firstName + " " + lastName + " [" + username + "]";
	}

	/**
	 * Get the value of a specific {@link #additionalDetails} field.
	 */
	public String getAdditionalField(String fieldName) {
		// Returns null for a field that was never set.
		return getAdditionalDetailsMap().get(fieldName);
	}

	/**
	 * Set the value of a specific {@link #additionalDetails} field.
	 */
	public void setAdditionalField(String key, String value) {
		getAdditionalDetailsMap().put(key, value);
	}

	/**
	 * Gets the {@link #additionalDetails} field.
	 */
	public HashMap<String, String> getAdditionalDetailsMap() {
		// Omitted by XStream, so after XStream reading or setAdditionalDetailsMap(null) the map
		// can be null. It is recreated here, so field access always works on a map.
		if (additionalDetails == null) {
			additionalDetails = new HashMap<>();
		}
		return additionalDetails;
	}

	/**
	 * Sets the {@link #additionalDetails} field.
	 */
	public void setAdditionalDetailsMap(HashMap<String, String> additionalDetailsMap) {
		this.additionalDetails = additionalDetailsMap;
	}

	@Override
	public String getSubjectId() {
		return getUsername();
	}

	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.USER;
	}
}
