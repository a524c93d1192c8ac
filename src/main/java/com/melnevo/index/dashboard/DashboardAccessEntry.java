package com.melnevo.index.dashboard;

import java.io.Serializable;

/** Entry for the dashboard descriptor that specifies the access rights of a user or group for a dashboard. */
public class DashboardAccessEntry implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** User or group id. */
	public String userOrGroup;

	/** Access right assigned to the user or group. */
	public EDashboardAccessRight accessRight;
}
