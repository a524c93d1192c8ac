package com.melnevo.index.check;

import com.melnevo.index.findings.FindingsSynchronizerBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/** Runs the enabled custom checks with a {@link CheckProcessor} on the changed files and synchronizes their findings. */
@ASolmeRioProcessor(description = "Runs the enabled custom checks and synchronizes their findings.")
public class CheckFindingsSynchronizer extends FindingsSynchronizerBase {

	/** Partition of the findings index the check findings are stored in. */
	private static final String FINDING_INDEX_PARTITION = "custom-checks";

	/** Options that are injected into the custom checks. */
	@ASolmeRioFieldParameter(parameter = "options", attribute = "value", optional = true, description = "Options that are injected into the custom checks.")
	public String options;

	/** The identifiers of the checks to run. */
	private final List<String> enabledChecks = new ArrayList<>();

	/** Adds a check to run. */
	@ASolmeRioParameter(name = "enabled-checks", description = "The checks to run.")
	public void addEnabledCheck(
			@ASolmeRioAttribute(name = "identifier", description = "Identifier of the check.") String checkIdentifier) {
		enabledChecks.add(checkIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		ITokenResource scope = TokenElementIndexDeltaScope.createScope(contentIndex,
				contentDelta.getAddedOrChangedKeysAsStrings(), false);
		CheckProcessor checkProcessor = new CheckProcessor();
		checkProcessor.init(getProcessorInfo());
		checkProcessor.setRoot(scope);
		checkProcessor.options = options;
		for (String check : enabledChecks) {
			checkProcessor.addEnabledCheck(check);
		}
		synchronizeFindings(checkProcessor.process(), CheckProcessor.FINDINGS_KEY,
				FINDING_INDEX_PARTITION);
		return null;
	}
}
