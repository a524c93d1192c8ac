package com.melnevo.core.tfs;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class for parsing the work item JSON structure.<br>
 * <br>
 * <b> Example of a JSON response: </b>
 *
 * <pre>
 * {
 *  "id": 17,
 *  "rev": 3,
 *  "fields": {
 *      "System.AreaPath": "MyTestProject",
 *      ..
 *  },
 *  "relations": []
 * }
 * </pre>
 */
public class TfsWorkItem {

	/**
	 * The TFS parent reference name. The referenced parent workitem is returned as URL.
	 */
	public static final String PARENT_RELATION_TYPE = "System.LinkTypes.Hierarchy-Reverse";

	/** missing date is represented by this time stamp */
	public static final long MISSING_DATE_TIMESTAMP = 0L;

	/**
	 * Example:
	 * <pre>
	 *   "id": 17,
	 * </pre>
	 */
	private String id;

	/**
	 * Example: <pre>
	 *  "rev": 3,
	 * </pre>
	 */
	@SerializedName("rev")
	private int revision;

	/**
	 * Container which holds all fields.<br>
	 * <br>
	 *
	 * Example: <pre>
	 * "fields": {
	 *    "System.AreaPath": "MyTestProject",
	 *    ..
	 * },
	 * </pre>
	 */
	private Map<String, String> fields;

	/**
	 * Container which holds all relations, like parents, etc.
	 *
	 * Example: <pre>
	 * "relations": [],
	 * </pre>
	 */
	@Nullable
	private List<Relation> relations;

	/** Returns the {@link #id}. */
	public String getId() {
		return id;
	}

	/** Returns the title of the workitem. */
	public String getTitle() {
		// Requires fields to be present. The result is null when the map has no System.Title
		// entry, and the same holds for the other field getters.
		return fields.get("System.Title");
	}

	/** Returns the description or the steps to reproduce (if the first is not available). */
	public String getDescriptionOrStepsToReproduce() {
		String description = fields.get("System.Description");

		// The fallback applies only when the description is empty and the repro steps key exists.
		// Otherwise the empty description is returned as is.
		if (StringUtils.isEmpty(description) && fields.containsKey("Microsoft.VSTS.TCM.ReproSteps")) {
			description = fields.get("Microsoft.VSTS.TCM.ReproSteps");
		}
		return description;
	}

	/** Returns the status of the workitem. */
	public String getStatus() {
		return fields.get("System.State");
	}

	/** Returns the name of the person who is assigned to this workitem. */
	public String getAssignee() {
		return fields.get("System.AssignedTo");
	}

	/** Returns the name of the person who created this workitem. */
	public String getAuthor() {
		return fields.get("System.CreatedBy");
	}

	/** Returns the timestamp when this workitem was created. */
	public long getCreatedTimestamp() {
		String date = fields.get("System.CreatedDate");
		// A missing date yields 0, which callers cannot tell apart from the epoch itself.
		if (date == null) {
			return MISSING_DATE_TIMESTAMP;
		}
		return TfsWorkItemUtils.convertDateTimeStringToTimestamp(date);
	}

	/** Returns the timestamp when this workitem was updated. */
	public long getUpdatedOnTimestamp() {
		String date = fields.get("System.ChangedDate");
		// A missing change date yields 0, as for the creation date.
		if (date == null) {
			return MISSING_DATE_TIMESTAMP;
		}
		return TfsWorkItemUtils.convertDateTimeStringToTimestamp(date);
	}

	/** Returns the name of the team project. */
	public String getProjectName() {
		return fields.get("System.TeamProject");
	}

	/** The revision number of the workitem. */
	public int getRevisionNumber() {
		// This is 0 if the JSON had no "rev", because the field is a primitive.
		return revision;
	}

	/** Returns the workitem ID of the parent. Null if no parent is present. */
	public String getParentId() {
		// This is null when the JSON had no relations, e.g. for items fetched with getWorkItems,
		// which does not expand relations.
		if (relations == null) {
			return null;
		}

		for (Relation relation : relations) {
			// Only the first relation of the parent type is used.
			if (relation.type.equals(PARENT_RELATION_TYPE)) {
				// Takes the last URL segment, e.g. ".../_apis/wit/workItems/42" gives "42".
				return StringUtils.getLastPart(relation.url, "/");
			}
		}

		return null;
	}

	/** @see TfsWorkItem#fields */
	public Map<String, String> getFields() {
		// Returns the internal map itself, so changes through it affect this item.
		return fields;
	}

	/**
	 * Used for gson parsing.
	 *
	 *
	 * Example:
	 *
	 * <pre>
	 * "relations": [
	 * {
	 * 		"rel": "System.LinkTypes.Hierarchy-Forward",
	 * 		"url": ".../_apis/wit/workItems/42",
	 * 		"attributes":  {
	 * 			"isLocked": false,
	 * 			"name": "Child"
	 *      }
	 * }
	 * ]
	 * </pre>
	 */
	private class Relation {

		/**
		 * The rel field.
		 *
		 * Example:
		 *
		 * <pre>
		 * "rel": "System.LinkTypes.Hierarchy-Forward",
		 * </pre>
		 */
		@SerializedName("rel")
		private String type;

		/**
		 * The url of the referred object. (i.e. workitem)
		 *
		 * Example:
		 *
		 * <pre>
		 * "url": ".../_apis/wit/workItems/42",
		 * </pre>
		 */
		private String url;
	}
}
