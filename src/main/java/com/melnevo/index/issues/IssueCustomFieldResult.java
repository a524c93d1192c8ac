package com.melnevo.index.issues;

import java.util.Collections;
import java.util.List;

/** The answer of the custom field service: either the custom fields of the tracker or an error message. */
public class IssueCustomFieldResult {

	/** The custom fields, empty on error. */
	private final List<IssueCustomField> customFields;

	/** The error message, null on success. */
	private final String errorMessage;

	/** Constructor for a successful result. */
	public IssueCustomFieldResult(List<IssueCustomField> customFields) {
		this.customFields = customFields;
		this.errorMessage = null;
	}

	/** Constructor for a failed result. */
	public IssueCustomFieldResult(String errorMessage) {
		this.customFields = Collections.emptyList();
		this.errorMessage = errorMessage;
	}
}
