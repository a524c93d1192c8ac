package com.melnevo.index.code_change.refactoring_detection;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** A refactoring detection that uses the shared {@link RenameDetector}. */
public interface IRenameRefactoringDetection {

	/** Sets the rename detector. */
	void setRenameDetector(RenameDetector renameDetector);

	/** Sets the logger. */
	void setLogger(ISolmeRioLogger logger);
}
