package com.melnevo.index.dashboard.templates;

import com.melnevo.index.dashboard.DashboardDescriptorBase;

/** Descriptor of a dashboard template. */
public class DashboardTemplateDescriptor extends DashboardDescriptorBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The page description. */
	public String description;

}
