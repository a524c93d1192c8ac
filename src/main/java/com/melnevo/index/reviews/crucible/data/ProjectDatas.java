package com.melnevo.index.reviews.crucible.data;

import java.util.ArrayList;
import java.util.List;

/** The answer of the Crucible REST API listing the projects. */
public class ProjectDatas {

	/** The projects. */
	private List<ProjectData> projectData = new ArrayList<>();

	/** Returns the projects. */
	public List<ProjectData> getProjectData() {
		return projectData;
	}
}
