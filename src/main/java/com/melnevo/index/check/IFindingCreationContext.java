package com.melnevo.index.check;

import org.solmerio.engine.commons.findings.FindingGroup;

/** Tells a {@link CheckContext} where the findings of the executed check go. */
public interface IFindingCreationContext {

	/** Returns the key under which the findings are attached to the elements. */
	String getFindingsKey();

	/** Returns the finding group of the executed check. */
	FindingGroup getFindingGroup();
}
