package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Internal view of a Task.
 */
public class Task implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the task */
	private int id;

	/** The title of the task */
	private final String subject;

	/** The author who created the task */
	private String author;

	/** The description of the task */
	private String description;

	/** Who is this task assigned to (username) */
	private final String assignee;

	/** When was the task created */
	private long created;

	/** When was the task updated */
	private long updated;

	/**
	 * The username of the author who made the last, relevant update to this
	 * task
	 */
	private String updatedBy;

	/** The status of the task */
	private ETaskStatus status;

	/** The resolution of the task (finished, declined, ...) */
	private ETaskResolution resolution;

	/** The findings linked to the task */
	private ArrayList<FindingIdWithBranch> findings;

	/** The comments associated with this task */
	private ArrayList<Comment> comments;

	/** The tags associated with the task */
	private ArrayList<String> tags;

	/** Creates a copy of the given task. */
	public Task(Task task) {
		this.id = task.id;
		this.subject = task.subject;
		this.author = task.author;
		this.description = task.description;
		this.assignee = task.assignee;
		this.created = task.created;
		this.updated = task.updated;
		this.status = task.status;
		this.resolution = task.resolution;
		this.updatedBy = task.updatedBy;

		// The lists are copied, so the copy and the source do not share them. A comment added to
		// either task through addComment shows up only in that task. Null lists become fresh empty
		// lists.
		this.findings = new ArrayList<>(Optional.ofNullable(task.findings).orElse(new ArrayList<>()));
		this.tags = new ArrayList<>(Optional.ofNullable(task.tags).orElse(new ArrayList<>()));
		this.comments = new ArrayList<>(Optional.ofNullable(task.comments).orElse(new ArrayList<>()));
	}

	/** Creates a new task */
	public Task(int id, String subject, String author, String description, String assignee, long created, long updated,
			ETaskStatus status, ETaskResolution resolution, Collection<FindingIdWithBranch> findings, Collection<String> tags) {
		// Leaves updatedBy and comments null. The comment getter and addComment accept a null
		// list.
		this.id = id;
		this.subject = subject;
		this.author = author;
		this.description = description;
		this.assignee = assignee;
		this.created = created;
		this.updated = updated;
		this.status = status;
		this.resolution = resolution;

		// Findings must not be null here, because copying a null collection throws a
		// NullPointerException. Tags may be null and then give an empty list.
		this.findings = new ArrayList<>(findings);
		if (tags != null) {
			this.tags = new ArrayList<>(tags);
		} else {
			this.tags = new ArrayList<>();
		}

	}

	/** Returns the title of the Task */
	public String getSubject() {
		return subject;
	}

	/** Returns the description of the Task */
	public String getDescription() {
		return description;
	}

	/** Changes the description */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the assignee of the task */
	public String getAssignee() {
		return assignee;
	}

	/** Returns the status of the task */
	public ETaskStatus getStatus() {
		return status;
	}

	/** Returns the resolution of the task */
	public ETaskResolution getResolution() {
		return resolution;
	}

	/** Sets the resolution */
	public void setResolution(ETaskResolution resolution) {
		this.resolution = resolution;
	}

	/** Sets the time when the task was created */
	public void setCreated(long created) {
		this.created = created;
	}

	/** Returns the time when the task was created */
	public long getCreated() {
		return created;
	}

	/** Returns the time when the task last changed */
	public long getUpdated() {
		return updated;
	}

	/** Sets the time when the task last changed */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Sets the author who created the task */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Returns the username of the author who created this task */
	public String getAuthor() {
		return author;
	}

	/** Sets the author who updated the task */
	public void setUpdatedBy(String author) {
		this.updatedBy = author;
	}

	/**
	 * Returns the username of the last author who changed the task in a
	 * relevant way
	 */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/** Sets the status */
	public void setStatus(ETaskStatus status) {
		this.status = status;
	}

	/** Sets the id for this task */
	public void setId(int id) {
		this.id = id;
	}

	/** Returns the id of this Task */
	public int getId() {
		return id;
	}

	/** Sets the list of FindingIdWithBranch associated with this task */
	public void setFindings(ArrayList<FindingIdWithBranch> findings) {
		// Stores the given list itself. Later changes made by the caller show up in this task.
		this.findings = findings;
	}

	/** Sets the list of Comments associated with this task */
	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	/**
	 * Returns an unmodifiable list of the comments assigned to this task
	 */
	public List<Comment> getComments() {
		// Null comments read as an empty list, so callers never see null.
		if (comments == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.asUnmodifiable(comments);
	}

	/**
	 * Returns an unmodifiable list of the findings assigned to this task
	 *
	 * To get a list of the finding ids only use getFindingIds().
	 */
	public List<FindingIdWithBranch> getFindings() {
		// Findings may be null after setFindings(null). They then read as an empty list.
		if (findings == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Returns the ids of the findings assigned to this task */
	public List<String> getFindingIds() {
		// Builds a new modifiable list with one id per finding, in finding order, duplicates kept.
		List<String> result = new ArrayList<>();
		for (FindingIdWithBranch findingIdWithBranch : getFindings()) {
			result.add(findingIdWithBranch.getFindingId());
		}
		return result;
	}

	/** Returns a list of tags associated with the task */
	public List<String> getTags() {
		// Null tags read as an empty list.
		if (tags == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.asUnmodifiable(tags);
	}

	/** Adds a comment to the task */
	public void addComment(String author, long date, String text, boolean changeComment) {
		Comment comment = new Comment(author, date, text, changeComment);
		// Created on first use, because the main constructor never sets the comments list.
		if (comments == null) {
			comments = new ArrayList<>();
		}
		comments.add(comment);
		// Records the comment author as the last updater. The updated timestamp is not touched
		// here.
		setUpdatedBy(author);
	}

	/**
	 * Represents a comment on a Task
	 */
	public static class Comment implements Serializable {
		private static final long serialVersionUID = 1L;
		/** The author of the comment */
		String author;
		/** The timestamp of the comment */
		long date;
		/** The actual comment */
		private final String text;

		/** Represents whether this comment indicates that the Task changed */
		private final boolean changeComment;

		/** Constructor for making a copy */
		public Comment(Comment other) {
			// Copies all four fields, so the copy equals the source in author, date, text and
			// change flag.
			this.author = other.author;
			this.date = other.date;
			this.text = other.text;
			this.changeComment = other.changeComment;
		}

		/** Constructor. */
		public Comment(String author, long date, String text, boolean changeComment) {
			super();
			this.author = author;
			this.date = date;
			this.text = text;
			this.changeComment = changeComment;
		}

		/**
		 * Returns the author of the comment
		 */
		public String getAuthor() {
			return author;
		}

	}

}
