/*
 * Turns architecture data posted from the editor into a downloadable XML file. process strips the
 * form parameter name from the body and deserializes the remaining text into an architecture
 * definition. It then serializes that definition to XML along with the project name and attaches a
 * download header named after the architecture.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/** Downloads the Architecture from the editor */
@ASolmeRioService(id = "download-editor-arch", scopes = ESolmeRioServiceScope.PROJECT)

@ASolmeRioServiceDoc(description = "Allows downloading the architecture from the editor.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The file as a XML", description = "Downloads the architecture")

@ASolmeRioServiceParameterDoc(name = ArchitectureEditorDownloadService.ARCHITECTURE_DATA_PARAMETER, description = "The architecture data")
public class ArchitectureEditorDownloadService extends SolmeRioServiceBase {
	/** The architecture data parameter */
	public static final String ARCHITECTURE_DATA_PARAMETER = "architecture";
	/** The extension of the architecture file */
	public static final String ARCHITECTURE_FILE_FORMAT = "architecture";

	@Override
	public HttpResult process(HttpQuery query) throws InternalServiceException {

		try {
			String content = query.getContent();
			// Keeps everything after the first '=': a body such as "architecture=X" yields "X";
			// with no '=', indexOf gives -1, so the whole body is kept.
			content = content.substring(content.indexOf('=') + 1, content.length());
			ArchitectureDefinition architecture = ArchitectureEditorUtils.deserializeArchitectureDefinition(content,
					getLogger());
			HttpResult result = new HttpResult(EMimeType.XML, ArchitectureEditorUtils
					.architectureDefinitionToXML(architecture, (ISolmeRioLogger) getLogger(), info.getProjectName()));
			// The download name comes from the definition's own name, with
			// ARCHITECTURE_FILE_FORMAT as the extension, not from anything in the request.
			result.addFileDownloadHeader(architecture.getName(), ARCHITECTURE_FILE_FORMAT);
			return result;
		} catch (SolmeRioException e) {
			// Deserialization or XML conversion failures become an internal service error.
			throw new InternalServiceException(e);
		}
	}
}
