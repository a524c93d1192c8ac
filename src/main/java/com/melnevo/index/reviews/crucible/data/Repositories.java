package com.melnevo.index.reviews.crucible.data;

import java.util.ArrayList;
import java.util.List;

/** The answer of the Crucible REST API listing the repositories. */
public class Repositories {

	/** The repositories. */
	private List<Repository> repoData = new ArrayList<>();

	/** Returns the repositories. */
	public List<Repository> getRepository() {
		return repoData;
	}
}
