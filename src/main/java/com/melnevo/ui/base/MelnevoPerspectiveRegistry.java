package com.melnevo.ui.base;

import java.util.ArrayList;
import java.util.List;

/** Registry of the perspectives that the UI offers, in the order of registration. */
public class MelnevoPerspectiveRegistry {

	/** The instance. */
	private static final MelnevoPerspectiveRegistry INSTANCE = new MelnevoPerspectiveRegistry();

	/** The registered perspectives. */
	private final List<MelnevoPerspectiveDescriptor> perspectives = new ArrayList<>();

	/** Returns the instance. */
	public static MelnevoPerspectiveRegistry getInstance() {
		return INSTANCE;
	}

	/** Adds a perspective. */
	public synchronized void addPerspective(MelnevoPerspectiveDescriptor perspective) {
		perspectives.add(perspective);
	}

	/** Returns a copy of the registered perspectives. */
	public synchronized List<MelnevoPerspectiveDescriptor> getPerspectives() {
		return new ArrayList<>(perspectives);
	}
}
