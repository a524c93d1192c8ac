package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** The dependencies of a source file as uploaded by an external tool. */
public class ExternalDependencyInfo implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** A dependency on a target, with the places in the source that cause it. */
	public static class Dependency implements Serializable {

		/** SVUID */
		private static final long serialVersionUID = 1;

		/** The target of the dependency. */
		private final String target;

		/** The places in the source that cause it. */
		private final ArrayList<TextRegionLocation> locations;

		/** Constructor. */
		public Dependency(String target, List<? extends TextRegionLocation> locations) {
			this.target = target;
			this.locations = new ArrayList<>(locations);
		}

		/** Returns the target. */
		public String getTarget() {
			return target;
		}

		/** Returns the places in the source that cause the dependency. */
		public List<TextRegionLocation> getLocations() {
			return locations;
		}
	}

	/** The dependencies. */
	private final ArrayList<Dependency> dependencies;

	/** Constructor. */
	public ExternalDependencyInfo(List<Dependency> dependencies) {
		this.dependencies = new ArrayList<>(dependencies);
	}

	/** Returns the dependencies. */
	public List<Dependency> getDependencies() {
		return dependencies;
	}
}
