/*
 * Assesses an architecture that the editor posts as JSON against the project's type-level
 * dependency and type indexes. process opens both indexes into fields, turns the posted data into
 * an architecture definition, builds a scope from the dependency index, and annotates the
 * definition with its assessment result. It then converts the definition into an assessment info,
 * adds finding data and serializes it. The index fields are set per request by initializeIndices,
 * which must run before getScope reads them.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;

import java.util.Map;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;

/** AssessmentService for the architecture editor */
@ASolmeRioService(id = ArchitectureEditorAssessmentService.ID, scopes = ESolmeRioServiceScope.PROJECT)

@ASolmeRioServiceDoc(description = "Returns the architecture assessment of the given architecture definition.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The assessment of the architecture", description = "Returns the architecture assessment of the given architecture definition."

		+ "The content must contain the architecture data. It should follow the type defintion of ArchtecureInfo.java")
public class ArchitectureEditorAssessmentService extends SolmeRioServiceBase {

	/** The service ID */
	public static final String ID = "assess-editor-arch";
	/** The dependencies index on the type level */
	private TypeDependencyIndex typeDependencyIndex;
	/** The type index */
	private TypeIndex typeIndex;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);

		// When either the dependencies or the type-dependencies index is absent, the empty
		// assessment is returned without opening any index or reading the request body.
		if (!projectIndexExists("dependencies")
				|| !projectIndexExists("type-dependencies")) {
			return serializeObjectToHttp(ArchitectureAssessmentService.EMPTY_ASSESSMENT, query);
		}

		// Opens both indexes with the request's history option; this must come before the lookup
		// map and getScope below, which read the fields.
		initializeIndices(query);

		try {
			// Reads the request body as JSON into ArchitectureInfo, with a null check on the
			// result.
			ArchitectureInfo data = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(),
					ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(data,
					getLogger());
			ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();

			// Annotation works in place and getArchitectureDefinition returns its argument, so
			// annotatedArchitecture is the same object as architecture and the later steps see the
			// annotated state.
			ArchitectureDefinition annotatedArchitecture = getArchitectureDefinition(architecture, typeToFilesLookup);
			ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);

			ArchitectureAssessmentInfo info = ArchitectureAssessmentInfoUtils
					.convertToAssessmentInfo(annotatedArchitecture, typeToFileLookup, typeIndex);

			ArchitectureAssessmentService.addInformationToAssessment(info, annotatedArchitecture, typeToFileLookup);
			ArchitectureAssessmentService.addFindingInformationToAssessment(info, getProjectStorageSystem(),
					determineHistoryOption(query), architecture, getLogger());

			return serializeObjectToHttp(info, query);

		} catch (SolmeRioException e) {
			// Engine failures during conversion, annotation or finding lookup are reported as an
			// internal service error.
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Annotates the given definition with its assessment result, using a scope built from the
	 * indexes, and returns that same definition object.
	 */
	private ArchitectureDefinition getArchitectureDefinition(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup) throws SolmeRioException {
		Map<String, ListMap<String, TextRegionLocation>> scope = getScope(architecture, typeToFilesLookup);
		ArchitectureAnnotater annotater = new ArchitectureAnnotater(architecture, scope);
		annotater.annotateArchitectureWithResult();
		return architecture;
	}

	/** Get the scope */
	private Map<String, ListMap<String, TextRegionLocation>> getScope(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup) throws StorageException, SolmeRioException {
		// A file-based architecture needs the type-to-files map to place types in files; a
		// type-based one works on the dependency index alone.
		if (architecture.isFileBased()) {
			return IndexBasedArchitectureAnalysis.buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
		} else {
			return IndexBasedArchitectureAnalysis.buildTypeBasedScope(typeDependencyIndex);
		}
	}

	/** Initialize the indices */
	private void initializeIndices(HttpQuery query) throws BadRequestException, StorageException {
		// Both indexes use one history option, so they reflect the same state of the project.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
	}
}
