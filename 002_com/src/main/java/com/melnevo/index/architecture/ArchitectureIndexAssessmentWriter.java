/*
 * Stores the outcome of one architecture check along with its orphan findings. process uses the
 * architecture file's uniform path as the key for every write. It first hands the type index's
 * type-to-file lookup map to the annotated architecture. It then converts the architecture into an
 * assessment record, stores it, and drops the upload analysis state kept for that path at the
 * current commit. Finally, it builds one finding per unmatched type and writes that list into the
 * orphans partition of the findings index, together with the current findings schema.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.architecture.output.ERenderMode;
import org.solmerio.engine.architecture.scope.AnnotatedArchitecture;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.ITextElement;

/** Writes the architecture assessments and findings into the given output. */
@ASolmeRioProcessor(description = "Writes the architecture assessment into the ArchitectureAssessmentIndex. It also writes the orphans as findings of the architecture definition file.")
public class ArchitectureIndexAssessmentWriter extends SolmeRioProcessorBase {

	/** The partition in the {@link FindingsIndex} for architecture orphans. */
	public static final String ARCHITECTURE_ORPHANS_FINDINGS_PARTITION = "architecture-orphans";

	/** The group of the orphan findings. */
	private static final String ORPHANS_FINDING_GROUP = "Unmatched Types";

	/** The architecture definition. */
	@ASolmeRioFieldParameter(parameter = "architecture-definition", attribute = "value", optional = false, description = "The architecture definition")
	public ITextElement architectureTextElement;

	/** The architecture. */
	@ASolmeRioFieldParameter(parameter = "assessment", attribute = "value", optional = false, description = "The assessment")
	public AnnotatedArchitecture annotatedArchitecture;

	/** The assessment index. */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "rw-index", optional = false, description = "The index for storing the assessment")
	public ArchitectureAssessmentIndex assessmentIndex;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index to write orphans to.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings index to write orphans to.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The architecture upload analysis state index. */
	@ASolmeRioFieldParameter(parameter = "architecture-upload-state", attribute = "rw-index", description = "The analysis state index to delete analyses-in-progress from.")
	public ArchitectureUploadAnalysisStateIndex analysisStateIndex;

	/** The render mode. */
	@ASolmeRioFieldParameter(parameter = "render-mode", attribute = "value", optional = false, description = "The render mode")
	public ERenderMode renderMode;

	/** The current commit */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The index storing the types. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index storing the types")
	public TypeIndex typeIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		String key = architectureTextElement.getUniformPath();

		getLogger().info("Writing architecture assessment for key " + key);

		// The lookup map is attached before writeArchitectureAssessment runs, so the architecture
		// already carries it when it is converted into the assessment record.
		annotatedArchitecture.setTypeFileLookupMap(typeIndex.getTypeFileLookupMap());
		writeArchitectureAssessment(getLogger());

		// The list is written even when it is empty, so the orphans partition entry for this key
		// is set even when finding creation is not VIOLATIONS_ORPHANS or there are no orphans.
		ArrayList<IndexFinding> orphanFindings = createOrphanFindings();
		findingsIndex.setFindings(ARCHITECTURE_ORPHANS_FINDINGS_PARTITION, key, orphanFindings,
				findingsSchemaIndex.getFindingsSchema());

		return null;
	}

	/** Writes out the architecture assessment in the index. */
	private void writeArchitectureAssessment(ISolmeRioLogger logger) throws StorageException {
		// The assessment index and the analysis state index are both keyed by the architecture
		// file's uniform path, the same key process uses for the orphan findings.
		ArchitectureAssessmentInfo architectureAssessment = ArchitectureAssessmentInfoUtils
				.convertToAssessmentInfo(annotatedArchitecture, logger);
		assessmentIndex.setValue(architectureTextElement.getUniformPath(), architectureAssessment);

		// The state entry for this path at the current commit is removed first. The path is then
		// passed again as a one-element list, so that removeValuesAndPredecessors also drops its
		// predecessor entries relative to the commit.
		analysisStateIndex.removeValue(architectureTextElement.getUniformPath(), commit);
		analysisStateIndex.removeValuesAndPredecessors(Collections.singletonList(architectureTextElement.getUniformPath()), commit);
	}

	/** Creates the orphan findings. */
	private ArrayList<IndexFinding> createOrphanFindings() {
		ArrayList<IndexFinding> orphanFindings = new ArrayList<IndexFinding>();
		// Orphans are only reported when the finding creation type is VIOLATIONS_ORPHANS; for any
		// other type, the empty list goes straight back to process.
		if (annotatedArchitecture.getFindingCreation() != EFindingCreationType.VIOLATIONS_ORPHANS) {
			return orphanFindings;
		}

		// Reads the string list stored under the name orphans on the annotated architecture; each
		// entry becomes one finding below.
		List<String> orphans = NodeUtils.getStringList(annotatedArchitecture, "orphans");
		String uniformPath = architectureTextElement.getUniformPath();
		for (String orphan : orphans) {
			// Each finding goes in the Unmatched Types group with the category Architecture
			// Conformance. Both location arguments are the architecture path, so the finding
			// points at the definition file. For an orphan a.b.C, the message reads Unmatched
			// type: a.b.C.
			IndexFinding finding = new IndexFinding(ORPHANS_FINDING_GROUP,
					"Architecture Conformance", "Unmatched type: " + orphan,
					new ElementLocation(uniformPath, uniformPath));
			orphanFindings.add(finding);
		}

		return orphanFindings;
	}
}
