/*
 * Pairs an import state with a free-text message and is serialized into the import index. The
 * one-argument constructor sets the message to an empty string rather than null.
 */
package com.melnevo.index.admin.instance_import;

import java.io.Serializable;

public class InstanceImportProgress implements Serializable {

	private static final long serialVersionUID = 1L;
	private final EInstanceImportState state;
	private final String message;

	public InstanceImportProgress(EInstanceImportState state) {
		this.state = state;
		this.message = "";
	}

	public InstanceImportProgress(EInstanceImportState state, String message) {
		this.state = state;
		this.message = message;
	}

	public EInstanceImportState getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}

}
