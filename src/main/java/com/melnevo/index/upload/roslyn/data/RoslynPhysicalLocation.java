package com.melnevo.index.upload.roslyn.data;

/** A file (by URI) and an optional text region in it. */
public class RoslynPhysicalLocation {

	/** The URI of the file. */
	private String uri;

	/** The region in the file; null for the whole file. */
	private RoslynTextRegion region;

	/** Returns the URI of the file. */
	public String getUri() {
		return uri;
	}

	/** Returns the region, or null for the whole file. */
	public RoslynTextRegion getRegion() {
		return region;
	}
}
