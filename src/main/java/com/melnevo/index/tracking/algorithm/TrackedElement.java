package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.List;

/** An element whose content is tracked. */
class TrackedElement {

	/** Units this element consists of. */
	private final List<TrackedUnit> units;

	/** The normalized path of this element. */
	private final String uniformPath;

	/** Reference to the peer of this element. Maybe null. */
	private TrackedElement peerElement;

	/**
	 * Constructor.
	 *
	 * @param units a defensive copy of these units will be stored
	 */
	public TrackedElement(String uniformPath, List<TrackedUnit> units) {
		this.uniformPath = uniformPath;
		// Copied so that later changes to the caller's list do not change the units seen by
		// strategies.
		this.units = new ArrayList<>(units);
	}

	/** Returns the units of this element. Must not be modified! */
	public List<TrackedUnit> getUnits() {
		return units;
	}

	/** Returns reference to the peer of this element. Maybe null. */
	public TrackedElement getPeerElement() {
		return peerElement;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Sets the peer element. Will override existing peer connection! */
	public void setPeerElement(TrackedElement other) {
		// Keeps links symmetric and one-to-one: former partners of both elements are detached
		// first, so a.peer == b holds exactly when b.peer == a.
		if (peerElement != null) {
			peerElement.peerElement = null;
		}
		if (other != null) {
			if (other.peerElement != null) {
				other.peerElement.peerElement = null;
			}
			other.peerElement = this;
		}
		peerElement = other;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(uniformPath);
		TrackedUnitUtils.appendUnits(units, builder, true);
		return builder.toString();
	}

}
