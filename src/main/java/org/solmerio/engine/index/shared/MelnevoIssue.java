package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * An issue of an issue tracker (Jira, Redmine, GitHub, ...) in the form the server stores it:
 * its fields and the custom fields the tracker connector was told to read.
 */
public class MelnevoIssue implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The id. */
	private final String id;

	/** The subject (title). */
	private String subject;

	/** The assignee. */
	private String assignee;

	/** The author. */
	private String author;

	/** The description. */
	private final String description;

	/** The creation time. */
	private final long created;

	/** The time of the last update. */
	private Long updated;

	/** The status. */
	private String status;

	/** Whether the issue is closed. */
	private boolean closed;

	/** The URL of the issue in the tracker. */
	private final String url;

	/** The custom fields by name. */
	private final LinkedHashMap<String, String> customFields = new LinkedHashMap<>();

	/** The id of the parent issue (may be <code>null</code>). */
	private final String parentId;

	/**
	 * Constructor. The custom field names and values are given as two lists of the same length.
	 */
	public MelnevoIssue(String id, String subject, String assignee, String author, String description, Long created,
			Long updated, String status, boolean closed, String url, List<String> customFieldNames,
			List<String> customFieldValues, String parentId) {
		this.id = id;
		this.subject = subject;
		this.assignee = assignee;
		this.author = author;
		this.description = description;
		this.created = created == null ? 0 : created;
		this.updated = updated;
		this.status = status;
		this.closed = closed;
		this.url = url;
		for (int i = 0; i < customFieldNames.size(); i++) {
			customFields.put(customFieldNames.get(i), customFieldValues.get(i));
		}
		this.parentId = parentId;
	}

	/** Copy constructor. */
	public MelnevoIssue(MelnevoIssue other) {
		this(other.id, other.subject, other.assignee, other.author, other.description, other.created, other.updated,
				other.status, other.closed, other.url, new ArrayList<>(other.customFields.keySet()),
				new ArrayList<>(other.customFields.values()), other.parentId);
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the subject. */
	public String getSubject() {
		return subject;
	}

	/** Sets the subject. */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** Returns the assignee. */
	public String getAssignee() {
		return assignee;
	}

	/** Sets the assignee. */
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Sets the author. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the creation time. */
	public long getCreated() {
		return created;
	}

	/** Returns the time of the last update. */
	public Long getUpdated() {
		return updated;
	}

	/** Sets the time of the last update. */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Returns the status. */
	public String getStatus() {
		return status;
	}

	/** Sets the status. */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Returns whether the issue is closed. */
	public boolean isClosed() {
		return closed;
	}

	/** Sets whether the issue is closed. */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** Returns the URL. */
	public String getUrl() {
		return url;
	}

	/** Returns the id of the parent issue (or <code>null</code>). */
	public String getParentId() {
		return parentId;
	}

	/** Returns the names of the custom fields. */
	public Collection<String> getCustomFieldNames() {
		return customFields.keySet();
	}

	/** Returns the value of the custom field (or <code>null</code>). */
	public String getCustomFieldValue(String name) {
		return customFields.get(name);
	}

	/** Sets the value of a custom field. */
	public void setCustomField(String name, String value) {
		customFields.put(name, value);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MelnevoIssue)) {
			return false;
		}
		MelnevoIssue other = (MelnevoIssue) obj;
		return Objects.equals(id, other.id) && Objects.equals(subject, other.subject)
				&& Objects.equals(assignee, other.assignee) && Objects.equals(author, other.author)
				&& Objects.equals(description, other.description) && created == other.created
				&& Objects.equals(updated, other.updated) && Objects.equals(status, other.status)
				&& closed == other.closed && Objects.equals(url, other.url)
				&& customFields.equals(other.customFields) && Objects.equals(parentId, other.parentId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(id, updated);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return id + ": " + subject;
	}
}
