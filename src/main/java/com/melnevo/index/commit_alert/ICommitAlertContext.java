package com.melnevo.index.commit_alert;

import java.io.Serializable;

/** The context (e.g. the finding or metric) a commit alert was raised for. */
public interface ICommitAlertContext extends Serializable {
	// marker of the contexts of commit alerts
}
