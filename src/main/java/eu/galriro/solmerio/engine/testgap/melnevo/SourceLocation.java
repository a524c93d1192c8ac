package eu.galriro.solmerio.engine.testgap.melnevo;

import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * A region of lines in a file.
 */
public class SourceLocation {

	/** The lines. */
	private final LineBasedRegion region;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Constructor. */
	public SourceLocation(LineBasedRegion region, String uniformPath) {
		this.region = region;
		this.uniformPath = uniformPath;
	}

	/** Returns the lines. */
	public LineBasedRegion getRegion() {
		return region;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}
}
